package com.ibm.athena.smartermaps.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationTableHandlerPB {

	/**
	 * A map containing all of the <location_id: Integer,locationEntry_object: LocationEntry> entries.
	*/
	private Map<Integer, LocationEntry> locationTable = new HashMap<>();
	/**
	 * The names table is used for name lookups. It maps every normalized name and alias of a location
	 * (without blanks and diacritics, in lower case) to the locationIds that carry that name.
	 * It is populated from a tab-delimited text file.
	 */
	private Map<String, List<Integer>> namesTable = new HashMap<>();

	/**
	 * Builds the locationTable and the namesTable
	 */
	public LocationTableHandlerPB() {
		try {
			// Runs on every construction; re-running only overwrites the same keys, so the static
			// maps end up unchanged. Any exception from either step is only printed, leaving the
			// tables as far as they got.
			LocationTableHandlerPB.buildShortNameMap();
			create();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Pairs of { short layer name, long layer name }.
	private static String nameMapList[][] = {
	{ "n", 			"national-170131" },
	{ "npo", 		"nationalpoint" },
	{ "npl", 		"nationalpoly" },		


	{ "a1", 		"admin-1-170131" },
	{ "a1po", 	"admin1point" },
	{ "a1pl", 	"admin1poly" },

	{ "a2", 		"admin-2-170131" },
	{ "a2po", 	"admin2point" },
	{ "a2pl", 	"admin2poly" },

	{ "a3", 		"admin-3-170131" },
	{ "a3po", 	"admin3point" },
	{ "a3pl", 	"admin3poly" },

	{ "a4", 		"admin-4-170131" },
	{ "a4po", 	"admin4point" },
	{ "a4pl", 	"admin4poly" },

	{ "a5", 		"admin-5-170131" },
	{ "a5po", 	"admin5point" },
	{ "a5pl", 	"admin5poly" },



	{ "p1", 		"post-1-170131" },
	{ "p1po", 	"post1point" },
	{ "p1pl", 	"post1poly" },

	{ "p2", 		"post-2-170131" },
	{ "p2po", 	"post2point" },
	{ "p2pl", 	"post2poly" },

	{ "p3", 		"post-3-170131" },
	{ "p3po", 	"post3point" },
	{ "p3pl", 	"post3poly" },

	// FR "Admin-1" Layers.
	{ "a1fr",			"admin-1FR-170513" },
	{ "a1frpo", 	"admin1FRpoint" },
	{ "a1frpl", 		"admin1FRpoly" }
	}; 
	
	
	// Define Maps for short and long layer names.
	private static Map<String, String> shortToLongNameMap = new HashMap<>();
	private static Map<String, String> longToShortNameMap = new HashMap<>();

	
	/**
	 * Builds the two Maps.
	 */
	public static void buildShortNameMap() {
		// A repeated short or long name overwrites the earlier pair in that direction's map.
		for (int i=0;i<nameMapList.length; i++) {
			String[] entry = nameMapList[i];
			String shortName = entry[0];	String longname = entry[1];
			shortToLongNameMap.put(shortName, longname);
			longToShortNameMap.put(longname, shortName);
		}
	}
		
	/**
	 * Returns the short layer name, given its long layer name.
	 * @param longName
	 * @return
	 */
	public static String getShortname(String longName) {
		return longToShortNameMap.get(longName);
	}
	
	public static String getLongName(String shortName) {
		return shortToLongNameMap.get(shortName);
	}

	
	/**
	 * Create and populate the locationTable plus the namesTable in memory. The namesTable
	 * is used for name lookup. 
	 *  
	 * @throws Exception
	 */
	private void create() throws Exception {
		String locationTablePath = "/mapFiles/LocationTablePB.txt";
		InputStream inputStreamPB = LocationTableHandlerPB.class.getResourceAsStream(locationTablePath);

		String endingsFilePath = "/mapFiles/endings.txt";
		InputStream inputStreamPEndings = LocationTableHandlerPB.class.getResourceAsStream(endingsFilePath);
		Map<String,List<String>> endingsMap = new HashMap<>();
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStreamPEndings));
		String line = null;

		// each line: country@ending1#ending2#...
		while ((line = br.readLine()) != null) {
			// Every line must contain '@', or parts[1] throws and aborts the whole load. A later
			// line for the same country replaces the earlier endings.
			String[] parts = line.split("@");
			String country = parts[0];
			String[] endingParts = parts[1].split("#");
			List<String> endings = Arrays.asList(endingParts);
			endingsMap.put(country, endings);
		}
		br.close();

		
		// Ids are assigned 1, 2, 3… in row order after the header. Parent and child ids in the
		// file therefore mean row ordinals.
		Integer locationId = 1;	int indexEnding = 0;
		br = new BufferedReader(new InputStreamReader(inputStreamPB, "UTF8"));
		line = br.readLine();	// skip the first line
		
		while ((line = br.readLine()) != null) {
			// split drops trailing empty strings, so rows with blank trailing optional columns
			// come back shorter. Hence the length checks; only the first six columns are required.
			String[] fields = line.split("\t");
			
			// Mandatory fields ******************
			String countryCode = fields[1];			 
			String pk = 		fields[0];
			String name = 	fields[2];
			String mapid = 	fields[3];
			String pointLayer = fields[4];
			String polyLayer = 	fields[5];
			
			int index = 6; 
			// optional fields ********************
			String parent = null;
			if (fields.length>index) 
				parent = fields[index];
			
			index = 7; String[] aliases = null;
			// The first and last characters of the field are dropped before splitting on '#'.
			if (fields.length>index && ! fields[index].isEmpty()) 
				aliases = fields[index].substring(1, fields[index].length()-1).split("#");
			
			index = 8; String[] children = null;
			if (fields.length>index && ! fields[index].isEmpty()) 
				children = fields[index].substring(1, fields[index].length()-1).split(", ");
			
			index = 9; String[] childrenNames = null;
			if (fields.length>index && ! fields[index].isEmpty()) 
				childrenNames = fields[index].split("#");
			
			
			// Build the LocationEntry Object and populate it.
			LocationEntry locationEntry = new LocationEntry(name);
			locationEntry.setMapId(mapid); 
			locationEntry.setPointLayer(pointLayer); 	locationEntry.setPolyLayer(polyLayer);
			locationEntry.setCountryCode(countryCode);

			// Populate the locationEntry
			if ( ! pk.isEmpty()) locationEntry.setPk(pk);
			if (parent != null && ! parent.isEmpty()) locationEntry.addParent(Integer.valueOf(parent));
			if (children != null) {
				for (int j=0; j < children.length; j++) {
					locationEntry.addChild(Integer.valueOf(children[j]));
				}
			}
			if (childrenNames != null) {
				for (int j=0; j < childrenNames.length; j++) {
					locationEntry.addChildName(childrenNames[j]);
				}
			}
			//use endingsMap to add additional names to the alias set
			List<String> endings = endingsMap.get(countryCode);
			if (endings != null) {
				for (String ending: endings) {	
					// Example: name "North County" with ending " County" adds the alias "North".
					if (name.endsWith(ending)) {
						indexEnding = name.lastIndexOf(ending);
						String alias = name.substring(0,indexEnding).trim();
						locationEntry.addAlias(alias);
					}					
				}
			}	
			if (aliases != null)
				for (int j=0; j < aliases.length; j++) {
					locationEntry.addAlias(aliases[j]);
			}
			if ( ! countryCode.equals("**")) {
				// The path is built while rows are still loading, so a parent must appear in an
				// earlier row. Otherwise its id is not yet in locationTable and no path is set.
				String path = getPath(locationEntry, countryCode);
					if (path != null) locationEntry.setPath(path);
			}

			
			
			// Add this entry to the locationTable and namesTable collections
			addToLocationTable(locationId, locationEntry);
			locationId++;
		}	// while...
		br.close();
	}



	/**
	 * The path reconstruction algorithm
	 * @param entry - instance of the LocationEntry
	 * @param iso2
	 * @return 
	 */
	public String getPath(LocationEntry entry, String iso2){
		String path = "";
		String name = "";
		if (entry == null) return null;
		
		String mapid = entry.getMapId();
		// Entries whose map id starts with "p" get just their country code as path.
		if (mapid.startsWith("p"))
			return entry.getCountryCode();
		
		Integer parentId = entry.getFirstParentId();		
		
		// Walks up first parents until reaching an entry whose map id starts with "n"; that level
		// is written as iso2. Example: an a2 entry under a1 "Bavaria" under a national entry gives
		// "DE@Bavaria". The entry's own name is never included, so a national entry yields null.
		while(true)
		{
			if (mapid.startsWith("n"))
				break;
			entry = locationTable.get(parentId);
			if (entry == null) return null;
			if (entry.getMapId().startsWith("n"))
				name = iso2;
			else
				name = entry.getName();
			path = name + "@" + path;
			parentId = entry.getFirstParentId();
			mapid = entry.getMapId();
		}
		
		if (!path.isEmpty())
		{	path = path.substring(0, path.length() - 1);
			return path;
		}
		return null;
	}
	

	
	/**
	 * This function reads a text and returns a string.
	 * 
	 * @param inputStream
	 *            stream of the file to be read.
	 * @return the content of the file as a string.
	 * @throws Exception
	 */
	public static String readFile(InputStream inputStream) throws Exception {
		
	    //by default java reads without BOM.. 
	    //mark input stream
	    inputStream.mark(2);

	    //read the first two bytes (BOM)
	    byte header[] = new byte[2];
	    // mark/reset require a stream that supports marking; otherwise reset throws.
	    inputStream.read(header);

	    //check bytes to see if it's UTF-16 big or little endian
	    String codePage = "UTF8";
	    // Only the first byte is checked. Java's "UTF16" decoder then reads the byte order mark to
	    // choose endianness.
	    if (header[0] == (byte) 0xff || header[0] == (byte) 0xfe) {
	        codePage = "UTF16";
	    }

	    //reset to original position
	    // (to allow the reader to process the file exactly as it is)
	    inputStream.reset();
		String fileContent = "";
		StringBuffer fileContentB = new StringBuffer();
		final int MAX_SIZE = 200000;
		char[] buffer = new char[MAX_SIZE];
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, codePage));
			int nb;
			do {
				nb = reader.read(buffer, 0, MAX_SIZE);
				// Reading goes on until the end of the stream; a chunk may be shorter before that.
				if (nb < 0)
					break;
				if (nb < MAX_SIZE) {
					fileContentB.append(String.valueOf(buffer).substring(0, nb));
				} else
					fileContentB.append(buffer);

			} while (nb >= 0);
		} catch (Exception e) {
			return null;
		}catch (Throwable e) {
			throw e;
		}
		finally {
			try {
				reader.close();
				inputStream.close();
			} catch (IOException e) {
				return null;
			}
		}
		fileContent = fileContentB.toString().trim();
		return fileContent;
	}


	/**
	 * Adds an entry to the locationTable and its names to the namesTable.
	 * @param locationId
	 * @param locationEntry
	 */
	void addToLocationTable(Integer locationId, LocationEntry locationEntry) {
		//Populate locationTable with <locationId, locationEntry.. >
		//Populate namesTable with name:locationId
		locationTable.put(locationId, locationEntry);
		List<String> newNames = new ArrayList<String>();
		newNames.add(locationEntry.getName());
		newNames.addAll(locationEntry.getAliases());
		
		for (String newName: newNames) {
			// Both names and aliases are stored normalized. One name may list several ids, each at
			// most once, in insertion order.
			newName = normalize(newName);
			List<Integer> indList = namesTable.get(newName);
			if (indList == null) {
				List<Integer> list = new ArrayList<Integer>();
				list.add(locationId);
				namesTable.put(newName, list);
			}
			else if (! indList.contains(locationId)) indList.add(locationId);
		}
	}

	
	/**
	 * Removes blanks, diacritics, special characters, and sets the name to lower case.
	 * @param inputName
	 * @return
	 */
	public String normalize(String inputName) {
		// first remove blanks
		String newName = inputName.replaceAll(" ", "");
		// NFD splits accented letters into base plus combining mark, and the marks are removed
		// ("Zürich" becomes "zurich"). Đ, đ, Ð, Ł and ł do not decompose, so they are mapped
		// explicitly. Only plain spaces are removed, not tabs.
		newName = Normalizer
			    .normalize(newName, Normalizer.Form.NFD)
			    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
			    .replaceAll("Ð|Đ|đ", "D")
			    .replaceAll("ł|Ł", "l");
		// returns unchanged if no diacritics present
		return newName.toLowerCase();
		}


	/**
	 * Returns All the Id:s corresponding to the name.
	 * @param name
	 * @return
	 */
	public List<Integer> getAllLocationIds(String name) {
		String newName = normalize(name);
		// Returns null, not an empty list, for an unknown name.
		return namesTable.get(newName);
	}

	
	/**
	 * Returns the locationTable
	 * @return
	 */
	public Map<Integer, LocationEntry> getLocationTable() {
		// Returns the live map, not a copy.
		return locationTable;
	}

	
	public boolean equalsNormalized(String name, String name2) {
		return normalize(name).equals(normalize(name2));
	}
	
}

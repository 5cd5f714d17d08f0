/*
 * Builds an in-memory location index once, at construction, from two classpath resources. The
 * first is a percent-separated text file that maps dotted labels to geoJSON strings and optional
 * populations. The second is an XML list of locations: each one gets the next integer id from 1 in
 * document order, is linked to parents already loaded, gains extra aliases, and receives the
 * geoJSON found under a label built from its parent chain. Entries are indexed by id in
 * locationTable and by normalized name or alias in namesTable, so a parent must appear in the XML
 * before its children. After the XML, a French Guyana country entry is added, with its polygon
 * moved from France's feature in Western Europe to South America's geoJSON; the public lookups
 * then normalize names and search geoJSON feature arrays.
 */
package com.ibm.athena.smartermaps.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LocationTableHandler {

	/**
	 * Each line holds "label%geoJSON" with an optional third "%population" field.
	 */
	private final static String GEOJSON_RESOURCE = "/mapFiles/geoJSON.txt";
	// the Location Table resource is used to populate the initial Location Table
	private final static String LOCATION_TABLE_RESOURCE = "/mapFiles/LocationTable.xml";

	/**
	 * Keys are the ids handed out in create, starting at 1 and increasing in the order entries are
	 * added.
	 */
	private Map<Integer, LocationEntry> locationTable = new HashMap<Integer, LocationEntry>();
	/**
	 * Keys are normalized names and aliases; each list holds every id sharing that key, with no id
	 * repeated.
	 */
	private Map<String, List<Integer>> namesTable = new HashMap<String, List<Integer>>();
	
	public LocationTableHandler() {

		// Any failure while loading is printed and swallowed, so the tables may be left partly
		// filled or empty.
		try {
			create();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void create() throws Exception {

		Map<String,String> geoJSONMap = new HashMap<>();
		
		InputStream inputStream = LocationTableHandler.class.getResourceAsStream(GEOJSON_RESOURCE);
		String fileContent = readFile(inputStream);
		if (fileContent == null) {
			throw new Exception("Exception: cannot read the geoJSON file");
		}
		
		// StringTokenizer skips empty lines, but each remaining line needs at least two
		// "%"-separated tokens or nextElement throws and aborts the whole load.
		StringTokenizer fileTokenizer = new StringTokenizer( fileContent, "\n") ;
		String line = null;
		while( fileTokenizer.hasMoreElements())
		{
			line = ((String) fileTokenizer.nextElement()).trim();
			StringTokenizer st = new StringTokenizer( line,  "%" );
			String geoJSONLabel = (String)st.nextElement();
			String geoJSON = (String)st.nextElement();
			// Example: the line "A.B%{...}%1200" stores "A.B" mapped to "{...}" and "A.B.pop"
			// mapped to "1200".
			geoJSONMap.put(geoJSONLabel, geoJSON);
			if (st.hasMoreElements()) {
				String pop = (String)st.nextElement();
				geoJSONMap.put(geoJSONLabel+".pop", pop);
			}
		}
		
		DocumentBuilderFactory  docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder         docBuilder = docBuilderFactory.newDocumentBuilder();
		
		inputStream = LocationTableHandler.class.getResourceAsStream(LOCATION_TABLE_RESOURCE);
		
		Document doc = docBuilder.parse (inputStream);
        // normalize text representation
        doc.getDocumentElement().normalize();
        NodeList listOfLocations = doc.getElementsByTagName("location");
        
        // The id is only incremented after an entry is stored, so children registered through
        // addChild receive exactly the id this entry will get.
        Integer locationId = 1;
        for(int i=0; i<listOfLocations.getLength() ; i++)
        {
           Element location = (Element)listOfLocations.item(i);
           NodeList textList = null;
           
           // name
           NodeList nameItem = location.getElementsByTagName("name");
           Element nameElement = (Element)nameItem.item(0);
           textList = nameElement.getChildNodes();
           String name = textList.item(0).getNodeValue().trim();
          
           // location type
           NodeList typeItem = location.getElementsByTagName("type");
           Element typeElement = (Element)typeItem.item(0);
           textList = typeElement.getChildNodes();
           String typeString = textList.item(0).getNodeValue().trim();
           // The type stays null if the text matches no enum constant name exactly, including
           // case.
           LocationEntry.Type type = null;
           LocationEntry.Type[] typeArr = LocationEntry.Type.values();
           for (int j=0; j<typeArr.length; j++) {
        	   if (typeArr[j].name().equals(typeString)) {
        		   type = typeArr[j];
        		   break;
        	   }
           }
           
           // parent
           ArrayList<Integer> parentsArray = new ArrayList<Integer>();
           NodeList parentsItem = location.getElementsByTagName("parents");
           Element parentsElement = (Element)parentsItem.item(0);
           if (parentsElement != null) {        
               NodeList parentsList = parentsElement.getElementsByTagName("p");
               for (int j=0; j<parentsList.getLength(); j++) {
                  String parentName = parentsList.item(j).getFirstChild().getNodeValue();
                  // A parent can be a plain name or a colon path; unresolved plain names yield -1
                  // and are dropped from the parent list.
                  Integer parentId = getParentLocationId (parentName, name, type);
          		  // parentId is -1 when the parent is not found
                  if (parentId != -1) {
                	  LocationEntry parent = locationTable.get(parentId);
                	  // The parent learns this child's id before this entry itself is stored at
                	  // the end of the loop.
                	  parent.addChild(locationId);
                	  parentsArray.add(parentId);
                  }
               }           	
           }
           
           // aliases
           ArrayList<String> aliasArray = new ArrayList<String>();
           NodeList aliasItem = location.getElementsByTagName("alias");
           Element aliasElement = (Element)aliasItem.item(0);
           if (aliasElement != null) {        
               NodeList aliasList = aliasElement.getElementsByTagName("a");
               for (int j=0; j<aliasList.getLength(); j++) {
                  String aliasName = aliasList.item(j).getFirstChild().getNodeValue();
                  aliasArray.add(aliasName);
               }           	
           }
           // hack to support county names: county-state
           if (type == LocationEntry.Type.COUNTY) {
        	   // Counties rely on at least one resolved parent; an empty parentsArray throws here
        	   // and stops the load.
        	   LocationEntry parentEntry = locationTable.get(parentsArray.get(0));
        	   String parentName = parentEntry.getName();
        	   // Example: "Saint Mary Parish" under "Louisiana" gains "Saint Mary
        	   // Parish-Louisiana", "Saint Mary", "Saint Mary-Louisiana", "St. Mary" and "St.
        	   // Mary-Louisiana".
        	   aliasArray.add(name+"-"+parentName);
        	   if (name.endsWith(" Parish")) {
        		   aliasArray.add(name.replace(" Parish", ""));
        		   aliasArray.add(name.replace(" Parish", "")+"-"+parentName);
        	   }
        	   if (name.startsWith("Saint ")) {
        		   aliasArray.add("St. "+name.substring(6).replace(" Parish",""));
        		   aliasArray.add("St. "+name.substring(6).replace(" Parish","")+"-"+parentName);
        	   }
           }           
           
           // children names
           ArrayList<String> childrenNamesArray = new ArrayList<String>();
           NodeList childrenItem = location.getElementsByTagName("children");
           Element childrenElement = (Element)childrenItem.item(0);
           if (childrenElement != null) {        
               NodeList childrenList = childrenElement.getElementsByTagName("c");
               for (int j=0; j<childrenList.getLength(); j++) {
                  String childrenName = childrenList.item(j).getFirstChild().getNodeValue();
                  childrenNamesArray.add(childrenName);
               }           	
           }  
           
           LocationEntry locationEntry = new LocationEntry(name, aliasArray, type, parentsArray, childrenNamesArray, null);
           
           // geoJSON           
           String geoJSON = null;
           // getGeoJSON walks the parent chain through locationTable, so the parents must already
           // be stored.
           geoJSON = getGeoJSON(locationEntry, geoJSONMap);
           locationEntry.setGeoJSON(geoJSON);
           addToLocationTable(locationId, locationEntry);
           locationId++;

        }
        
        // create French Guyana 
        String name = "French Guyana";
        // The id list stored under this normalized name becomes the parent list itself; the cast
        // holds because addToLocationTable stores ArrayList instances, and the list object is
        // shared with namesTable.
        ArrayList<Integer> parentsArray = (ArrayList<Integer>) namesTable.get("SouthernAmerica".toLowerCase());
        ArrayList<String> aliasArray = new ArrayList<String>();
        aliasArray.add("Guyane française");
        aliasArray.add("GF");
        aliasArray.add("GUF");
        // The call updates the Western Europe and South America entries directly and returns null,
        // so this entry is created with null geoJSON.
        String geoJSONStr = getFrenchGuyanaJSONString();
        LocationEntry locationEntry = new LocationEntry(name, aliasArray, LocationEntry.Type.COUNTRY, parentsArray, null, geoJSONStr);
        // Only the first listed parent records the new id as a child.
        LocationEntry parent = locationTable.get(parentsArray.get(0));
        parent.addChild(locationId);
        addToLocationTable(locationId, locationEntry);
        locationId++;
        
	}
	
	/**
	 * Reads the whole stream as UTF-8 in chunks of up to 200000 chars and returns the trimmed
	 * text, or null when reading or closing fails.
	 */
	String readFile (InputStream inputStream) {

		String fileContent = "";
		StringBuffer fileContentB = new StringBuffer();

		final int MAX_SIZE = 200000;
		char[] buffer = new char[MAX_SIZE];

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
			int nb;
			do {
				nb = reader.read(buffer, 0, MAX_SIZE);
				// end of stream reached; a chunk may be shorter than MAX_SIZE before that
				if (nb < 0)
					break;
				// Characters past nb are left over from earlier reads, so only the first nb are
				// kept; a 1500-char read appends buffer[0..1500).
				if (nb < MAX_SIZE ) {
					fileContentB.append( String.valueOf(buffer).substring(0,nb));
				}
				else {
					fileContentB.append(buffer);
				}
			} while (nb >= 0);
		} catch (Exception e) {
			try {
				reader.close();
				inputStream.close();
				return null;
			} catch (IOException e1) {
				return null;
			}
		}
		finally {
			try {
				reader.close();
				inputStream.close();
			} catch (IOException e) {
				return null;
			}
		}
		// The trim also removes the final newline, so the tokenizer in create sees no trailing
		// blank line.
		fileContent = fileContentB.toString().trim();
		return fileContent;
	}

	/* We create the french Guyana feature by excising the corresponding polygon
	 * from France (Western Europe), and add it to South America.
	 * 
	 */
	private String getFrenchGuyanaJSONString() {
		
		// get Western Europe
		List<Integer> idsWesternEurope =  namesTable.get("WesternEurope".toLowerCase());
		// A location whose normalized name is "westerneurope" must already be loaded, or this
		// throws.
		LocationEntry westernEuropeEntry = locationTable.get(idsWesternEurope.get(0));
		GeoJSONObject westernEuropeGeoJSON = new GeoJSONObject(westernEuropeEntry);
		
		// get France coordinates 
		GeoJSONGeometry franceGeometry = westernEuropeGeoJSON.getGeometry("France");
		// The first coordinate group of France's geometry is taken as French Guyana's polygon;
		// removing it changes France's feature, which is written back below.
		GeoJSONCoordinates franceCoordinates = franceGeometry.getCoordinates();
		// retrieve Guyana JSON coordinates
		GeoJSONCoordinates firstCoord = franceCoordinates.get(0);
		// remove Guyana coordinates from France geoJSON coordinates
		franceCoordinates.remove(0);
		westernEuropeEntry.setGeoJSON(westernEuropeGeoJSON.toString());
		
		// create geoJSON feature for French Guyana
		GeoJSONFeature frenchGuyanaFeature = new GeoJSONFeature();
		frenchGuyanaFeature.setName("French Guyana");
		frenchGuyanaFeature.addProperty("continent", "South America");
		// get french guyana geometry after creating feature
		GeoJSONGeometry frenchGuyanaGeometry = frenchGuyanaFeature.getGeometry();
		frenchGuyanaGeometry.setType("Polygon");
		// The detached coordinate group becomes the whole polygon of the new feature.
		frenchGuyanaGeometry.setCoordinates(firstCoord);
		// set french guyana geometry after creating feature
		frenchGuyanaFeature.setGeometry(frenchGuyanaGeometry);
		
		// get South America
		List<Integer> idsSouthernAmerica =  namesTable.get("SouthernAmerica".toLowerCase());
		LocationEntry southernAmericaEntry = locationTable.get(idsSouthernAmerica.get(0));
		// The feature is appended to the existing South America geoJSON, which is then stored back
		// on that entry.
		GeoJSONObject southernAmericaGeoJSON = new GeoJSONObject(southernAmericaEntry);
		// insert the feature
		southernAmericaGeoJSON.addFeature(frenchGuyanaFeature.getJSON());
		// put new coordinate string in South America geoJSON table
		southernAmericaEntry.setGeoJSON(southernAmericaGeoJSON.toString());
		return null;
	}
	
	/**
	 * Returns the marker "parent" for regions, groups and non-US provinces; otherwise the labelled
	 * text from the map, or null when the label is absent.
	 */
	private String getGeoJSON(LocationEntry locationEntry, Map<String,String> geoJSONMap) {

		String geoJSON = null;
		LocationEntry.Type type = locationEntry.getType();
		// for regions, groups and non-US provinces, the geoJSON is a combination of its children
		if (type == LocationEntry.Type.REGION || type == LocationEntry.Type.GROUP
				|| (type == LocationEntry.Type.PROVINCE && !isUSState(locationEntry))) {
			geoJSON = "parent";
		}
		else {
			String geoJSONLabel = createLabel( locationEntry);
			geoJSON = geoJSONMap.get(geoJSONLabel);
			if (type == LocationEntry.Type.CITY) {
				String pop = geoJSONMap.get(geoJSONLabel+".pop");
				// some cities have no population entry
				if (pop != null) {
					// A population value that is not an integer throws NumberFormatException and
					// aborts the load.
					locationEntry.setPop( Integer.parseInt(pop));
				}
			}
		}
		return geoJSON;
	}
	
	/**
	 * Checks only the first parent and that parent's first parent; the entry needs a parent, and
	 * so does that parent unless it is the United States entry. A state directly under the country
	 * returns true at the first check.
	 */
	private boolean isUSState(LocationEntry locationEntry) {

		// go up the tree of parents (at most, two generations) until it finds US
		List<Integer> parentIds = locationEntry.getParents();
		LocationEntry parentEntry = locationTable.get(parentIds.get(0));
		if (parentEntry.getName().equals("United States of America")) {
			return true;
		}
		// go up the parent tree
		parentIds = parentEntry.getParents();
		parentEntry = locationTable.get(parentIds.get(0));
		if (parentEntry.getName().equals("United States of America")) {
			return true;
		}
		return false;
	}
	
	void addToLocationTable(Integer locationId, LocationEntry locationEntry) {

		// A reused id replaces the stored entry, while its old names stay in namesTable.
		locationTable.put(locationId, locationEntry);
        // create namesTable
		List<String> newNames = new ArrayList<String>();
		newNames.add(locationEntry.getName());
		// getAliases must not be null; both callers in create pass a list.
		newNames.addAll(locationEntry.getAliases());
		for (String newName : newNames ) {
			newName = normalize(newName);
      List<Integer> indList = namesTable.get(newName);
      if (indList == null) {
    	  	List<Integer> list = new ArrayList<Integer>();
    	  	list.add(locationId);
            namesTable.put(newName, list);	
      }
      else {
        // see if this id was already entered for this name
      	if (!indList.contains(locationId)) {
      		indList.add(locationId);
      	}
      }
		}
	}
	
	public String normalize (String inputName) {
		// Only spaces are removed: "Côte d'Ivoire" becomes "côted'ivoire", then loses the accent
		// and is lowercased to "coted'ivoire".
		String newName = inputName.replaceAll(" ", "");
		newName = Normalizer.normalize(newName, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return newName.toLowerCase();
		
	}
	
	/**
	 * Returns null, not an empty list, when no name or alias matches.
	 */
	public List<Integer> getAllLocationIds (String name) {
		String newName = normalize( name);
		return namesTable.get(newName);
		
	}
	
	/**
	 * For example, "South America" and "southamerica" compare equal.
	 */
	public boolean equalsNormalized (String name, String otherName) {
		return normalize(name).equals(normalize(otherName));
	}
	
	/** 
	 * Replaces the property 'name' of the feature matching the entry with newName:
	 * e.g. { "properties": { "name": <name> "abbreviation": "AL" , "country": "US"}, "geometry": {... }}
	 * 
	 * if the entry is a region, the property 'region' of all features belonging to that region
	 * is replaced with newName as well.
	 */
	void replaceNameInGeoJSON(JSONObject geoJSON, LocationEntry entry, String newName) {

		// The feature is matched by its exact name and by its first parent's name, as
		// getFeatureForEntry defines.
		JSONObject featureObj = getFeatureForEntry (geoJSON, entry);
		if (featureObj != null) {
			JSONObject propObj = (JSONObject) featureObj.get("properties");
			propObj.put("name", newName);
		}
		// special case of city: must deal with "cities"
		JSONObject gj = (JSONObject) geoJSON.get("cities");
		if (gj != null) {
			featureObj = getFeatureForEntry (gj, entry);
			if (featureObj != null) {
				JSONObject propObj = (JSONObject) featureObj.get("properties");
				propObj.put("name", newName);
			}
		}
		if (entry.getType() == LocationEntry.Type.REGION) {
			// Region names also appear as a "region" property on member features, so those are
			// renamed too to keep them linked.
			List<JSONObject> regionFeatures =  getRegionFeaturesForEntry(geoJSON, entry);
			for (JSONObject region : regionFeatures) {
				JSONObject propObj = (JSONObject) region.get("properties");
				propObj.put("region", newName);
			}
		}
	}
	
	/**
	 * The entry's first parent must be in locationTable. A feature with the same name is accepted
	 * when the parent id is below 8, or when it is Puerto Rico or Guam with ADMIN set, or when
	 * SUBREGION, region, ADMIN or state equals the parent's name; the first accepted feature wins,
	 * else null.
	 */
	public JSONObject getFeatureForEntry ( JSONObject geoJSON, LocationEntry entry) {

		String name = entry.getName();
		Integer pid = entry.getFirstParentId();
		String parentName =  locationTable.get(pid).getName();

		JSONArray  featuresObjArr = (JSONArray) geoJSON.get("features");
		for(int i=0; i<featuresObjArr.size(); i++)
		{
			JSONObject featureObj = (JSONObject)featuresObjArr.get(i);
			JSONObject propObj = (JSONObject) featureObj.get("properties");
			// Every feature needs a "name" property, or toString throws.
			String featureName = propObj.get("name").toString();
			String admin = (String) propObj.get("ADMIN");
			if (name.equals(featureName)) {
				// first level entries: continents
				if (pid < 8) {
					return featureObj;
				}
				// special cases Puerto Rico and Guam
				else if ((name.equals("Puerto Rico") || name.equals("Guam")) && admin != null) {
					return featureObj;
				}

				String subRegion = (String) propObj.get("SUBREGION");
				if (subRegion != null && subRegion.equals(parentName)) {
					return featureObj;
				}
				
				String region = (String) propObj.get("region");
				if (region != null && region.equals(parentName)) {
					return featureObj;
				}
				
				if (admin != null && admin.equals(parentName)) {
					return featureObj;
				}
				
				String state = (String) propObj.get("state");
				if (state != null && state.equals(parentName)) {
					return featureObj;
				}			
				
			}
		}
		return null;
	}
	
	/**
	 * Collects, in array order, the features whose "region" property equals the entry name
	 * exactly, without normalization.
	 */
	public List<JSONObject> getRegionFeaturesForEntry ( JSONObject geoJSON, LocationEntry entry) {
		
		List<JSONObject> features = new ArrayList<JSONObject>();
		String name = entry.getName();

		JSONArray  featuresObjArr = (JSONArray) geoJSON.get("features");
		for(int i=0; i<featuresObjArr.size(); i++)
		{
			JSONObject featureObj = (JSONObject)featuresObjArr.get(i);
			JSONObject propObj = (JSONObject) featureObj.get("properties");
			if (propObj.containsKey("region")) {
				String region = propObj.get("region").toString();
				if (name.equals(region)) {
					features.add(featureObj);
				}
			}
		}
		return features;
	}

	/**
	 * For a colon path the first token takes the first id of its name, then each later token is
	 * matched exactly among that location's children; a token that matches no child leaves the id
	 * at the previous level.
	 */
	private Integer getParentLocationId (String pName, String name, LocationEntry.Type type) {
		
		// a parent path "a:b:c" is resolved by walking down the children from "a"
		if (pName.contains(":")) {
			StringTokenizer st = new StringTokenizer( pName,  ":" );
			String token = (String)st.nextElement();
			List<Integer> parentIds = getAllLocationIds(token);
			Integer parentId = parentIds.get(0);
			while( st.hasMoreElements()) {
				token = (String) st.nextElement();
				List<Integer> childrenIds = locationTable.get(parentId).getChildren();
				for (Integer childId : childrenIds ) {
					if ( locationTable.get(childId).getName().equals(token)) {
						parentId = childId;
						break;
					}
				}
			}
			return parentId;
		}
		else {
			// With several matches, the first location whose children names include this entry's
			// name wins: "Georgia" with ids [12, 40], where only 40 lists "Atlanta", resolves to
			// 40 for Atlanta.
			List<Integer> locIds = getAllLocationIds(pName);
			
			if (locIds == null || locIds.size() == 0) {
				System.out.println("parent not found for "+pName);
				return -1;
			}
			else if (locIds.size() > 1) {
				// more than one location has this name: pick the one listing this child
				for (int i=0; i<locIds.size(); i++) {
					int locId = locIds.get(i);
					List<String> childrenNames = locationTable.get(locId).getChildrenNames();
					// select only one location
					if (childrenNames.contains(name)) {
						return locId;
					}
				}
				System.out.println("child name not found");
				return -1;
			}
			// A single match is returned without checking its children names.
			return locIds.get(0);
		}
	}
	
	/**
	 * Walks first parents while the current type is PROVINCE, REGION, CITY or GROUP, prefixing
	 * each non-group parent's name. A city "Austin" under province "Texas" under country "United
	 * States of America" gives "United States of America.Texas.Austin".
	 */
	String createLabel( LocationEntry locationEntry) {

		String label = locationEntry.getName();
		LocationEntry currentEntry = locationEntry;
		LocationEntry.Type type = currentEntry.getType();

		while (type==LocationEntry.Type.PROVINCE ||  type==LocationEntry.Type.REGION
				|| type==LocationEntry.Type.CITY || type==LocationEntry.Type.GROUP) {
			Integer parentId = currentEntry.getFirstParentId();
			LocationEntry parentEntry = locationTable.get(parentId);
			type = parentEntry.getType();
			// group names are skipped in the label
			if (type != LocationEntry.Type.GROUP) {
				label = parentEntry.getName()+"."+label;
			}
			currentEntry = parentEntry;
		}
		
		return label;
	}
	
	/**
	 * Returns the internal map itself, so changes made by callers affect this handler.
	 */
	public Map<Integer, LocationEntry> getLocationTable() {
		return locationTable;
	}
  
}

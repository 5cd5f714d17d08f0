/*
 * Loads alias and group definitions from comma-separated text, one definition per line, and
 * records them through the shared LocationIndexer or in an in-memory group map. The path overloads
 * open the file and pass the stream to the stream overloads. Those read the whole text with
 * readFile, split it into lines and tokens, and collect failures into an "errors" array. An empty
 * returned object means nothing failed. addGroup checks member names against the indexer, resolves
 * ambiguous ones with an AmbiguityHandler scoped to the members' nearest common ancestor, and
 * stores the chosen ids under the group name.
 */
package com.ibm.athena.smartermaps;

import com.ibm.athena.smartermaps.model.AmbiguityHandler;
import com.ibm.athena.smartermaps.model.LocationIndexer;
import com.ibm.athena.smartermaps.model.LocationIndexer.DisputedTerritories;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class GroupsAndAliases {
	private static final LocationIndexer indexer = LocationIndexer.getInstance();
	/**
	 * Maps each group name to one location id per valid member. Adding a group under an existing
	 * name replaces its ids.
	 */
	private Map<String,List<Integer>> groups = new HashMap<String,List<Integer>>();
	
	public JSONObject addAliases(String path){
		JSONObject errorsObject = new JSONObject();
	    File file = new File(path);
	    InputStream fis;
		try {
			fis = new FileInputStream(file);
			return addAliases(fis);
		} catch (FileNotFoundException e) {
			// In this case "errors" holds a single string rather than the array the stream
			// overload returns.
			errorsObject.put("errors","file not found "+file.getAbsolutePath());
			return errorsObject;
		}
	}
	
	public JSONObject addAliases(InputStream inputStream){
		JSONObject errorsObject = new JSONObject();
		JSONArray errors = new JSONArray();

		String fileContent = readFile(inputStream);
		if (fileContent == null){
			errors.add(" Input Stream not found");
			errorsObject.put("errors",errors);
			return errorsObject;			
		}

		// StringTokenizer skips empty tokens, so blank lines between definitions produce no
		// iteration.
		StringTokenizer fileTokenizer = new StringTokenizer(fileContent, "\n");
		String line = null;
		while(fileTokenizer.hasMoreElements())
	    {
			line = (String)fileTokenizer.nextElement();
			StringTokenizer st = new StringTokenizer(line, ",");
			// The first token is the location name. Commas separate tokens, so a name containing a
			// comma is written with a semicolon: "Korea; Republic of, South Korea" gives the name
			// "Korea, Republic of" and the alias "South Korea".
			String name = (String)st.nextElement();
			name = name.trim().replace(";", ",");
			while (st.hasMoreElements()){
				String alias = st.nextToken().trim();
				// Each alias is registered on its own, and a non-empty result from the indexer is
				// kept as one error entry.
				JSONObject aliasResult = indexer.addAlias(name, alias.trim());
				if (!aliasResult.isEmpty()){
					errors.add(aliasResult);
				}
			}
	    }
		if (!errors.isEmpty()){
			errorsObject.put("errors",errors);
		}
		return errorsObject;
	}
	
	/**
	 * Returns null on a read failure or a missing stream. Callers report that as "Input Stream not found".
	 */
	private String readFile(InputStream inputStream){
		// Decodes the stream as UTF-8 in chunks of 200000 chars until read returns -1, appending
		// only the chars actually read in each chunk.
		String fileContent = "";
		StringBuffer fileContentB = new StringBuffer();
		int MAX_SIZE = 200000;
		char[] buffer = new char[MAX_SIZE];
		
		BufferedReader reader = null;
		int nb = 0;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream,"UTF8"));

			do {
				nb = reader.read(buffer, 0, MAX_SIZE);
				// end of stream reached
				if (nb < 0)
					break;
				// A chunk may be shorter than MAX_SIZE before the end, so reading goes on until then.
				if (nb < MAX_SIZE)
					fileContentB.append(String.valueOf(buffer).substring(0, nb));
				else
					fileContentB.append(buffer);
			} while (nb >= 0);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				// Without a stream no reader was made, and null is returned as above
				if (reader != null) {
					reader.close();
					// The input stream is closed here as well, so callers must not reuse it after
					// either stream overload.
					inputStream.close();
				}
			} catch (IOException e) {
				// A failed close loses nothing once the content is read, so it is kept
			}
		}
		// Trimming removes leading and trailing whitespace, including a final newline.
		fileContent = fileContentB.toString().trim();
		return fileContent;
	}
	
	public JSONObject addGroups(String path, List<DisputedTerritories> dTerritories){
		JSONObject errorsObject = new JSONObject();
	    File file = new File(path);
	    InputStream is;
		try {
			is = new FileInputStream(file);
		
			return addGroups(is, dTerritories);
		} catch (FileNotFoundException e) {
			errorsObject.put("errors","file not found "+file.getAbsolutePath());
			return errorsObject;
		}
	}
	
	
	/**
	 * Each line reads "group, member, member...". The errors of each addGroup are collected, so
	 * this returns an empty object when every group was added.
	 */
	public JSONObject addGroups(InputStream inputStream, List<DisputedTerritories> dTerritories){
		JSONObject errorsObject = new JSONObject();
		JSONArray errors = new JSONArray();
		
		String fileContent = readFile(inputStream);
		if (fileContent == null){
			errors.add(" Input Stream not found");
			errorsObject.put("errors",errors);
			return errorsObject;			
		}
        
        StringTokenizer fileTokenizer = new StringTokenizer(fileContent, "\n");
		String line = null;
		while(fileTokenizer.hasMoreElements())
	    {
			line = (String)fileTokenizer.nextElement();
			StringTokenizer st = new StringTokenizer(line, ",");
			// The first token names the group and the rest are members. A line with only a name
			// gives an empty member list, which addGroup reports as "No content".
			String groupName = (String)st.nextElement();
			groupName = groupName.trim();
			List<String> groupElements = new ArrayList<String>();
			while (st.hasMoreElements())
				{
					String element = st.nextToken().trim();
					groupElements.add(element.trim());
				}
			JSONObject groupResult = addGroup(groupName, groupElements, dTerritories);
			// A non-empty result from addGroup always carries an "errors" array, and its entries
			// are merged into the combined list.
			if (!groupResult.isEmpty())
				errors.addAll((JSONArray) groupResult.get("errors"));
	    }
		if (!errors.isEmpty()){
			errorsObject.put("errors",errors);
		}
		return errorsObject;
	}
	
	/**
	 * Returns the live map, so changes made by callers affect this object's groups.
	 */
	public Map<String,List<Integer>> getGroups(){
		return groups;
	}
	
	public JSONObject addGroup(String groupName, List<String> groupElements, List<DisputedTerritories> dTerritories){
		JSONObject errorsObject = new JSONObject();
		JSONArray errors = new JSONArray();
		if (groupElements.isEmpty())
			errors.add("No content for the group: "+groupName);
		if (!errors.isEmpty())
		{
			errorsObject.put("errors",errors);
			return errorsObject;
		}
		StringBuffer err = new StringBuffer();
		Set<ISMLocation> newGroupElements = new HashSet<ISMLocation>();
		for (int i=0; i<groupElements.size(); i++)
		{
			String name = groupElements.get(i);
			// A member is kept only when the indexer returns an id list for its name, and unknown
			// names are skipped silently unless none remain.
			if (indexer.getLocationIds(name) != null)
				newGroupElements.add(new SMLocation(name));
		}
		if (newGroupElements.isEmpty())
			err.append("Group:"+groupName+" contains no valid name");
		if (err.length() != 0)
			errors.add(err.toString());
		
		if (!errors.isEmpty())
		{
			errorsObject.put("errors", errors);
			return errorsObject;
		}
		
		AmbiguityHandler ambiguityHandler = new AmbiguityHandler();
		ambiguityHandler.setIndexer(indexer);

		// The members' nearest common ancestor narrows how the ambiguity handler picks among
		// several locations with the same name.
		Integer ancestorId = indexer.getNearestCommonAncestorIdForLocations(newGroupElements, dTerritories);
		JSONObject ambiguityResult = ambiguityHandler.processAmbiguousList(newGroupElements, dTerritories, ancestorId);
		String ambiguityErrors = (String) ambiguityResult.get("errors");
		// Any ambiguity error rejects the whole group, and nothing is stored.
		if (ambiguityErrors !=null && ambiguityErrors.length()>0)
		{
			errors.add(ambiguityResult.get("errors"));
			errorsObject.put("errors",errors);
			return errorsObject;
		}
		JSONObject resolvedIds = (JSONObject) ambiguityResult.get("resolvedIds"); 
		List<Integer> locIds = new ArrayList<Integer>();
		// An unambiguous member takes its first indexed id, while an ambiguous one takes the id
		// the handler resolved for its name.
		for (ISMLocation iLocation : newGroupElements)
		{
			List<Integer> ids = indexer.getLocationIds(iLocation);
			if (! ambiguityHandler.isAmbiguous(iLocation.getName())){
				locIds.add(ids.get(0));
			}
			else {
				Integer id = (Integer) resolvedIds.get(iLocation.getName());
				locIds.add(id);
			}
		}
		groups.put(groupName, locIds);

		return errorsObject;
	
	}
}

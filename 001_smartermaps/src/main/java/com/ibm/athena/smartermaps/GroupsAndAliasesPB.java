package com.ibm.athena.smartermaps;

import com.ibm.athena.smartermaps.model.AmbiguityHandlerPB;
import com.ibm.athena.smartermaps.model.LocationIndexerPB;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Provides a location alias service for place names. Location alias is a custom
 * name for a specific location's name. This is useful in catching custom shape
 * names of unique objects. For example, aliasing "Bedford, USA" as 'HQ'.
 */
public class GroupsAndAliasesPB {

	/**
	 * One indexer instance is shared by every GroupsAndAliasesPB, so groups are always resolved
	 * against the same location data.
	 */
	private static final LocationIndexerPB indexer = LocationIndexerPB.getInstance();

	/**
	 * Maps a group name to one resolved location id per distinct known element name. Adding a
	 * group with an existing name replaces its ids.
	 */
	private Map<String, List<Integer>> groups; // group with list of Ids

	public GroupsAndAliasesPB() {
		groups = new HashMap<String, List<Integer>>();
	}

	/**
	 * Process input stream to add aliases to location elements.
	 * 
	 * @param fileName path to the input file with name, alias definitions
	 * @thows NullPointerException for if file name is null
	 */
	public JSONObject addAliases(String fileName) {
		JSONObject errorsObject = new JSONObject();
		File file = new File(fileName);
		// The file is closed once its stream has been handed on
		try (InputStream fis = new FileInputStream(file)) {
			return addAliases(fis);
		} catch (IOException e) {
			errorsObject.put("errors", "file not found " + file.getAbsolutePath());
			return errorsObject;
		}
	}

	/**
	 * Process input stream to add aliases to location elements.
	 * 
	 * @param is
	 *            NYI
	 * @return NYI
	 */
	public JSONObject addAliases(InputStream is) {
		return null;
	}

	private String readFile(InputStream is) {
		String fileContent = "";
		StringBuffer fileContentBuilder = new StringBuffer();
		// Reads in chunks of up to 200000 chars. A chunk may be shorter before the end, so the loop
		// goes on until read returns -1.
		final int MAX_SIZE = 200000;
		char[] buffer = new char[MAX_SIZE];
		BufferedReader reader = null;
		int count = 0;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
			do {
				count = reader.read(buffer, 0, MAX_SIZE);
				if (count < MAX_SIZE) {
					// read returns -1 once the end of the stream is reached
					if (count > 0) {
						// String.valueOf copies the whole buffer, which may still hold chars from
						// an earlier pass. substring keeps only the count chars read this time.
						fileContentBuilder.append(String.valueOf(buffer).substring(0, count));
					}
				} else {
					fileContentBuilder.append(buffer);
				}
			} while (count >= 0);
		} catch (Exception e) {
			// Any read or decode failure yields null, which addGroups reports as " Input Stream
			// not found".
			return null;
		} finally {
			try {
				// Without a stream no reader was made, and null is returned as above
				if (reader != null) {
					reader.close();
					is.close();
				}
			} catch (IOException e) {
				// A failed close loses nothing once the content is read, so it is kept
			}
		}

		// Leading and trailing whitespace is removed before the content is split into lines.
		fileContent = fileContentBuilder.toString().trim();
		return fileContent;
	}

	/**
	 * Process input stream to add new groups.
	 * 
	 * @param fileName
	 *            path to the input file with group definitions in the format:
	 *            groupame, comma separated location elements
	 * @thows NullPointerException for file name is null
	 * @return if an error occurs, a JSONObject containing an "errors" element. The errors
	 * element maps to a JSONArray containing the error messages. 
	 */
	public JSONObject addGroups(String fileName) {
		JSONObject errorsObject = new JSONObject();
		File file = new File(fileName);
		InputStream fis;
		try {
			fis = new FileInputStream(file);
			return addGroups(fis);
		} catch (FileNotFoundException e) {
			errorsObject.put("errors", "file not found " + file.getAbsolutePath());
			return errorsObject;
		}
	}

	/**
	 * Process input stream to add new groups.
	 * 
	 * @param is
	 *            Input stream with group definitions in the format: group name,
	 *            comma separated location elements
	 * @return if an error occurs, a JSONObject containing an "errors" element. The errors
	 * element maps to a JSONArray containing the error messages. 
	 */
	public JSONObject addGroups(InputStream is) {
		JSONObject errorsObject = new JSONObject();
		JSONArray errors = new JSONArray();
		String fileContent = readFile(is);
		if (fileContent == null) {
			errors.add(" Input Stream not found");
			errorsObject.put("errors", errors);
			return errorsObject;
		}
		// StringTokenizer skips empty tokens, so blank lines produce no group. A trailing "\r"
		// ends up on the last token and is removed by trim.
		StringTokenizer fileTokenizer = new StringTokenizer(fileContent, "\n");
		String line = null;
		while (fileTokenizer.hasMoreElements()) {
			line = (String) fileTokenizer.nextElement();
			// The first comma-separated token is the group name and the rest are element names.
			// For example, "West, Paris, Lyon" gives group "West" with ["Paris", "Lyon"].
			StringTokenizer st = new StringTokenizer(line, ",");
			String groupName = (String) st.nextElement();
			groupName = groupName.trim();
			List<String> groupElements = new ArrayList<String>();
			String element = null;

			while (st.hasMoreElements()) {
				element = st.nextToken().trim();
				groupElements.add(element.trim());
			}
			// Each line is added on its own. A line that addGroup rejects leaves the groups
			// already stored in place, and its errors are passed on.
			JSONObject groupResult = addGroup(groupName, groupElements);
			if (!groupResult.isEmpty()) {
				errors.addAll((JSONArray) groupResult.get("errors"));
			}
		}

		if (!errors.isEmpty()) {
			errorsObject.put("errors", errors);
		}
		return errorsObject;
	}

	/**
	 * Gets groups map.
	 * 
	 * @return the map of group and their elements
	 */
	public Map<String, List<Integer>> getGroups() {
		return groups;
	}

	/**
	 * Adds group from the list.
	 * 
	 * @param groupName
	 *            the name of the group
	 * @param groupElements
	 *            the list of location names in the group
	 * @return if an error occurs, a JSONObject containing an "errors" element. The errors
	 * element maps to a JSONArray containing the error messages. 
	 */
	public JSONObject addGroup(String groupName, List<String> groupElements) {
		JSONObject errorsObject = new JSONObject();
		JSONArray errors = new JSONArray();
		// An empty element list is rejected before the indexer is consulted, and nothing is
		// stored.
		if (groupElements.isEmpty()) {
			errors.add("No content for the group: " + groupName);
		}
		if (!errors.isEmpty()) {
			errorsObject.put("errors", errors);
			return errorsObject;
		}
		StringBuffer err = new StringBuffer();
		// Being a Set, this collapses repeated names, since SMLocation equality uses name and
		// ancestry. "Paris, Paris" yields one id.
		Set<ISMLocation> newGroupElements = new HashSet<ISMLocation>();
		for (int i = 0; i < groupElements.size(); i++) {
			String name = groupElements.get(i);
			// Names the indexer does not know are dropped quietly. The group fails only if none of
			// its names are known.
			if (indexer.getLocationIdsForName(name) != null) {
				newGroupElements.add(new SMLocation(name));
			}
		}
		if (newGroupElements.isEmpty()) {
			err.append("Group:" + groupName + " contains no valid name");
		}
		if (err.length() != 0) {
			errors.add(err.toString());
		}
		if (!errors.isEmpty()) {
			errorsObject.put("errors", errors);
			return errorsObject;
		}

		AmbiguityHandlerPB ambiguityHandler = new AmbiguityHandlerPB();
		ambiguityHandler.setIndexer(indexer);
		// The nearest common ancestor of all elements is the context used to choose among
		// same-named locations.
		Integer ancestorId = indexer.getNearestCommonAncestorIdForLocations(newGroupElements);
		JSONObject ambiguityResult = ambiguityHandler.processAmbiguousList(newGroupElements, ancestorId);
		String ambiguityError = (String) ambiguityResult.get("errors");
		/*
		 * Unlikely - since we just check if locations exists in the indexer
		 */
		if (null != ambiguityError && ambiguityError.length() > 0) {
			errors.add(ambiguityResult.get("errors"));
			errorsObject.put("errors", errors);
			return errorsObject;
		}
		JSONObject resolvedIds = (JSONObject) ambiguityResult.get("resolvedIds");

		List<Integer> locIds = new ArrayList<Integer>();
		Iterator<ISMLocation> iterator = newGroupElements.iterator();
		while (iterator.hasNext()) {
			ISMLocation iLocation = iterator.next();
			List<Integer> ids = indexer.getLocationIds(iLocation);
			// An unambiguous name takes its first indexed id. An ambiguous name takes the id the
			// handler resolved, keyed by name.
			if (!ambiguityHandler.isAmbiguous(iLocation.getName())) {
				locIds.add(ids.get(0));
			} else {
				Integer id = (Integer) resolvedIds.get(iLocation.getName());
				locIds.add(id);
			}
		}
		// Ids follow HashSet iteration order, not input order.
		groups.put(groupName, locIds);
		return errorsObject;
	}

}

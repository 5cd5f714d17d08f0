package com.ibm.athena.smartermaps.model;

import com.ibm.athena.smartermaps.ISMLocation;
import com.ibm.athena.smartermaps.SMLocation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

/**
 * Singleton class to provide access to the location table and location lookups.
 */
public class LocationIndexerPB {
/**
 * The single instance is built when the class is initialized, which reads the location table once.
 */
private final static LocationIndexerPB INSTANCE = new LocationIndexerPB();	
public final static String UNITED_STATES_OF_AMERICA = "United States of America"; 
// The Location Table
private Map<Integer, LocationEntry> locationTable = null;
// Ambiguity Handler
private AmbiguityHandlerPB ambiguityHandler = null;
// The Location Table Handler
private LocationTableHandlerPB locationTableHandler = null;



/**
 * Constructor
 */
private LocationIndexerPB() {
		ambiguityHandler = new AmbiguityHandlerPB();
		ambiguityHandler.setIndexer(this);
		locationTableHandler = new LocationTableHandlerPB();

		// If loading throws, only the stack trace is printed, and construction finishes with
		// locationTable still null.
		try {
			locationTable = locationTableHandler.getLocationTable();
			} 
		catch (Exception e) {
			e.printStackTrace();
			}
		}
 //-------------------------------------
//	Public static methods
//-------------------------------------
/**
 * Access the singleton instance
 * 
 * @return the instance
 */
public static LocationIndexerPB getInstance() {
	return INSTANCE;
	}

//---------------------------------------------------------------------
// Public methods
//---------------------------------------------------------------------
/**
 * Get a location entry for the given id from the location map.
 * 
 * @param locationId - the id of the location to look for
 * 
 * @return the LocationEntry if found, else null.
 */
public LocationEntry getLocation(Integer locationId) {
	return locationTable.get(locationId);
	}

/**
 * Given a location name, get all the ids of the locations which match the name. This could include aliases too. Locations
 * without a map id are left out.
 * 
 * @param name the location name to look for
 * 
 * @return a list of ids, or null if the name is null or no location matches the name
 */
public List<Integer> getLocationIdsForName(String name) {
	if(name == null){
		return null;
		}
	
	List<Integer> ids = locationTableHandler.getAllLocationIds(name);
	List<Integer>idsWithMapId = new ArrayList<Integer>();
	if(ids == null){
		return null;
		}
	// Every id from the handler must be in the table. Ids whose entry has an empty map id are
	// dropped, so when all matches lack one, null is returned.
	for(Integer id: ids){
		LocationEntry entry = getLocation(id);
		if(entry.getMapId().isEmpty()){
			continue;
			}
		idsWithMapId.add(id);
		}
	// Callers expect null to be returned if nothing matched the name
	if(idsWithMapId.isEmpty()){
		return null;
		}
	return idsWithMapId;
	}

/**
 * Given a location, get all the ids of the locations which match its name and are of the given type.
 * This could include aliases too. The returned list could be empty if the location is not found or it may
 * contain one or more ids if there are one or more matches for the name.
 * This method never returns null
 * 
 * @param iLocation the ISMLocation instance to look for
 * @param type the type of of ids to limit the search to, or null for all types
 * @return a list of ids
 */
public List<Integer> getLocationIds(ISMLocation iLocation, String type) {
	List<Integer> ids = new ArrayList<Integer>();
	List<Integer> allIds = getLocationIds(iLocation);
	if(allIds == null){
		return ids;
		}
	// Keep the ids of the requested type, each only once
	for(Integer id: allIds){
		LocationEntry entry = getLocation(id);
		String mapid = entry.getMapId();
		// Duplicates are removed only when a type is given; with a null type every id is kept as
		// returned.
		if(type != null && (!mapid.equals(type) || ids.contains(id))){
			continue;
			}
		ids.add(id);
		}
	
	return ids;
	}

/**
 * Get the nearest common ancestor id of the ids in the list.
 * 
 * @param locIds - list of ids
 * @return the id of the nearest common ancestor, else null.
 */
private Integer getNearestCommonAncestorId(List<Integer> locIds){
	// Null ids in the list are skipped; if all are null, null is returned.
	if(locIds == null || locIds.size() < 1){
		return null;
		}
	if(locIds.size() == 1){
		return (Integer) locIds.toArray()[0];
		}
	// A path is a list of keys to the location table, i.e., the ids
	List<Integer> path = null;
	Integer first = null;
	for(Integer locId: locIds){
		if(locId == null){
			continue;
			}
		if(first == null){
			first = locId;
			path = getPathToRoot(locId);
			continue;
			}
		List<Integer> path1 = getPathToRoot(locId);
		// A first id without a path (a root) has nothing to share
		if(path.isEmpty()){
			return null;
			}
		path = getCommonPath(path, path1);
		}
	if(path == null){
		return null;
		}
	// The ancestor is the deepest shared element, e.g. 9 for the common path [1, 5, 9].
	int lastIndex = path.size()-1;
	return path.get(lastIndex);
	}

/**
 * Determine if one of the arguments is the ancestor of the other.
 * @param smallestAncestorId - id of the alleged smallest ancestor
 * @param locId - id of the location to search for
 * @return  true if success, else false.
 */
public boolean isAncestor(Integer smallestAncestorId, Integer locId){
	// This returns false in case the ids are the same
	if(Objects.equals(smallestAncestorId, locId)){
		return false;
		}
	
	// Both ids must be in the table. A country listed as a US territory counts as under the US
	// even though its path does not contain the US.
	String ancestorName = getLocation(smallestAncestorId).getName();
	if(ancestorName.equals(UNITED_STATES_OF_AMERICA)){
		// US territories are stored as countries but count as part of the US
		LocationEntry entry = getLocation(locId);
		String locationName = entry.getName();
		if(entry.getType() == LocationEntry.Type.COUNTRY && isUSTerritory(locationName)){
			return true;
			}
		}
	
	// The path ends with locId itself, and the equality check above keeps a location from being
	// its own ancestor.
	List<Integer> path = getPathToRoot(locId);
	return path.contains(smallestAncestorId);
	}

/**
 * Alternative to isAncestor(Integer,Integer) which takes names as arguments. Determines if ancestor name is, in fact, an ancestor of 
 * the name.
 * @param ancestor - the alleged ancestor name
 * @param name - name to search for
 * @return true if success, else false
 */
public boolean isAncestor(String ancestor, String name){
	List<Integer> ancestorIds = getLocationIdsForName(ancestor);
	List<Integer> nameIds = getLocationIdsForName(name);
	
	// True as soon as any id of ancestor is an ancestor of any id of name.
	if(ancestorIds == null || ancestorIds.size() == 0 || nameIds == null || nameIds.size() == 0){
		return false;
		}
	// Check every pair of ids
	for(int i = 0; i < ancestorIds.size(); i++){
		for(int j = 0; j < nameIds.size(); j++){
			if(this.isAncestor(ancestorIds.get(i), nameIds.get(j))){
				return true;
				}
			}
		}
	return false;
	}

	/**
	 * Resolve the ids of the locations in the map and return them in a JSON object, together with
	 * any ambiguities that remain.
	 * 
	 * @param locationMap Map of key=ISMLocation instance, value=id of the location or null if not yet resolved
	 * @return JSON object with the ids and possibly the ambiguous entries.
	 */
	public synchronized JSONObject getMap(Map<ISMLocation, Integer>locationMap){

		// Values of locationMap are filled in place as names get resolved, so callers see the ids
		// afterwards; synchronized makes calls on the shared instance run one at a time.
		JSONObject map = new JSONObject();
		// An empty map gives an empty object with no "ids" key.
		if(locationMap.isEmpty()){
			return map;
			}
		
		// Check to see if the locations are only US states and territories
		// If yes, then we don't need an ambiguity handler
		Integer ancestorId = null;
		JSONObject statesAndTerritories = 
				containsUSStatesAndTerritoriesOnly(locationMap.keySet());
		boolean mapCompleted = true;
		for(Map.Entry<ISMLocation, Integer>entry: locationMap.entrySet()){
			if(entry.getValue() == null){
				mapCompleted = false;
				break;
				}
			}
		// When every value is set and the names are not US states plus territories, nothing is
		// resolved again; the ids are read from the map below.
		if(mapCompleted && statesAndTerritories == null){
			// All info was already found in a previous call
			List<Integer>locIds = new ArrayList<Integer>();
			locIds.addAll(locationMap.values());
			}
		else{
			JSONObject extendedCountries = containsExtendedCountries(locationMap.keySet());
			List<Integer>locIds = new ArrayList<Integer>();
			// Add whatever Ids we have
			for(Integer locId: locationMap.values()){
				if(locId != null){
					locIds.add(locId);
					}
				}
			if(statesAndTerritories != null){
				// Resolve the state and territories; unmarked locations have a value of null which is already in the map
				for(ISMLocation key: locationMap.keySet()){
					String name = key.getName();
					Integer id = (Integer) statesAndTerritories.get(name);
					// Only names present in statesAndTerritories overwrite a value; a state that
					// is not ambiguous keeps its old value.
					if(id != null){
						locationMap.put(key, id);
						}
					}
				// Assume the US as the ancestor
				ancestorId = getLocationIdsForName(UNITED_STATES_OF_AMERICA).get(0);
				}
			else if(extendedCountries != null){
				// There are extended countries like England, Hong Kong, etc that we put in an ancestry of the mother country
				for(ISMLocation key: locationMap.keySet()){
					String name = key.getName();
					Integer id = (Integer) extendedCountries.get(name);
					if(extendedCountries.get(name) != null){
						locIds.add(id);
						locationMap.put(key, id);
						}
					}
				// We checked for null above
				ancestorId = getNearestCommonAncestorId(locIds);
				}
			else{
				// Resolve ambiguity where values are not yet filled up. These may have been already configured from a previous call.
				ancestorId = getNearestCommonAncestorIdForLocations(locationMap.keySet());
				// The handler is given the ancestor estimated from the names before resolution.
				JSONObject ambiguityResult = ambiguityHandler.processAmbiguousList(locationMap.keySet(), ancestorId);
				JSONObject resolvedIds = (JSONObject) ambiguityResult.get("resolvedIds");
				if(resolvedIds == null){
					// Without resolvedIds the whole handler result is returned, with "ids" added
					// below.
					map = ambiguityResult;
					}
				else{
					// Pass on the ambiguous entries that are left
					JSONArray ambiguous = (JSONArray) ambiguityResult.get("ambiguous");
					if(ambiguous != null){
						map.put("ambiguous", ambiguous);
						}
					}
				// Unresolved ambiguities have a value of null and this is already in the map
				for(ISMLocation key: locationMap.keySet()){
					// The location is unmarked. Check to see if it has been resolved by the ambiguity
					// resolution. If it is resolved then put it into the results; otherwise it remains unmarked
					if(locationMap.get(key) == null && resolvedIds != null){
						// Resolved ids are keyed by key.toString(), not by getName().
						Integer id = (Integer) resolvedIds.get(key.toString());
						if(id != null){
							locationMap.put(key, id);
							}
						}
					}
				// Get the ancestor of all entries that can be resolved
				List<Integer> list = new ArrayList<Integer>();
				list.addAll(locationMap.values());
				// Recomputed from the resolved ids; null values are skipped by
				// getNearestCommonAncestorId.
				ancestorId = getNearestCommonAncestorId(list);
				}
			}
		
		// Return all ids that were found in the map

		List<String>locationNames = new ArrayList<String>();
		for(ISMLocation key : locationMap.keySet()){
			locationNames.add(normalize(key.getName()));
			}
		List<Integer> locIds = new ArrayList<Integer>();
		locIds.addAll(locationMap.values());
		
		JSONArray ids = new JSONArray();
		for(Integer id: locIds){
			if(id != null){
				ids.add(id);
				}
			}
		// Only non-null ids are listed, in the map's iteration order.
		map.put("ids", ids);
		
		return map;
		}
	
	/**
	 *  get the nearest ancestor id of a group of locations.
	 * @param iLocations a set of ISM location instances
	 * @return the id of the ancestor location or null
	 */
	public Integer getNearestCommonAncestorIdForLocations(Set<ISMLocation>iLocations){
		if(iLocations == null || iLocations.size() < 1){
			return null;
			}
		
		if(iLocations.size() == 1){
			ISMLocation iLocation = (ISMLocation) iLocations.toArray()[0];
			List<Integer> locIds = getLocationIds(iLocation);
			if(locIds == null || locIds.isEmpty()){
				return null;
				}
			return locIds.get(0);
			}
		
		// See if we can find a common parent or grand parent of the locations
		int ind = getCommonParent(iLocations);
		// getCommonParent and getCommonGrandParent report no match as 0, so any positive id is
		// taken at once.
		if(ind > 0){
			return ind;
			}
		ind = getCommonGrandParent(iLocations);
		if(ind > 0){
			return ind;
			}
		
		// Otherwise compare the paths to the root of all senses of the locations

		int len = iLocations.size();
		int ind1 = 0;
		int ind2 = 1;

		// Positions follow the set's iteration order, which stays the same while the set is
		// unchanged, so toArray() may be called again for each position.
		ISMLocation iLocation1 = (ISMLocation) iLocations.toArray()[ind1];
		List<Integer> ids1 = getLocationIds(iLocation1);
		if(ids1 == null){
			// 1 is returned whenever no common ancestor is found in the steps below.
			return 1;
			}
		ISMLocation iLocation2 = (ISMLocation) iLocations.toArray()[ind2];
		List<Integer>ids2 = getLocationIds(iLocation2);
		if(ids2 == null){
			return 1;
			}
		//This will get a common ancestor of the first two locations.
		List<Integer>maxPath= new ArrayList<Integer>();
		for(Integer id1: ids1){
			List<Integer>path1 = getPathToRoot(id1);
			
			for(Integer id2: ids2){
				List<Integer>path2 = getPathToRoot(id2);
				
				// When one path contains the other, the path of the container is the common one
				if(path1.containsAll(path2)){
					maxPath = new ArrayList<Integer>(path2);
					continue;
					}
				if(path2.containsAll(path1)){
					maxPath = new ArrayList<Integer>(path1);
					continue;
					}
				// In case the two paths have a common path, keep the bigger one. A pairing that
				// shares only the first entry does not end the search, since another pairing
				// may share more.
				List<Integer>commonPath = getCommonPath(path1, path2);
				if(maxPath.size() < commonPath.size()){
					maxPath.clear();
					maxPath.addAll(commonPath);
					}
				}
			}
		
		// This will iterate for all ids in the iLocations array except for the first two, which we have already handled.
		for(ind2 = ind2+1; ind2 < len; ind2++){
			iLocation2 = (ISMLocation) iLocations.toArray()[ind2];
			ids2 = getLocationIds(iLocation2);
			if(ids2 == null){
				return 1;
				}
			List<Integer>maxPath1 = new ArrayList<Integer>();
			for(Integer id2: ids2){
				List<Integer>path2 = getPathToRoot(id2);
				// A location without a parent has an empty path and takes no part in the
				// intersection.
				if(path2.isEmpty()){
					continue;
					}
				List<Integer>commonPath = getCommonPath(maxPath, path2);
				if(maxPath1.size() < commonPath.size()){
					maxPath1.clear();
					maxPath1.addAll(commonPath);
					}
				}
			maxPath.clear();
			maxPath.addAll(maxPath1);
			if(maxPath.size() == 1){
				// we will not find any common ancestor, so give up
				return 1;
				}
			}
		// The last element of the common path is the ancestor; fall back to 1 for a path of at most one element
		int lastIndex = maxPath.size()-1;
		Integer root = 0;
		if(lastIndex <= 0){
			root = 1;
			}
		else{
			root = maxPath.get(lastIndex);
			}
		return root;
		}
	
	/**
	 * Get the common parent of a set of locations.
	 * @param iLocations - set of ISM locations
	 * @return the common parent, or 0 if there is none
	 */
	public Integer getCommonParent(Set<ISMLocation>iLocations){
		// Needs at least one location; the caller above passes two or more.
		ISMLocation iLocation = (ISMLocation) iLocations.toArray()[0];
		Set<Integer>parentIds = getParentIds(iLocation);
		for(int i = 1; i < iLocations.size(); i++){
			iLocation = (ISMLocation) iLocations.toArray()[i];
			Set<Integer>pIds = getParentIds(iLocation);
			// What is left behind in parentIds is the intersection
			parentIds.retainAll(pIds);
			if(parentIds.isEmpty()){
				// there is no common parent
				return 0;
				}
			}
		// When several parents are shared, HashSet order decides which one is returned.
		return (Integer) parentIds.toArray()[0]; 
		}
	
	/**
	 * Get the common grand parents of locations in a set.
	 * @param iLocations - set of ISMLocation instances
	 * @return common grand parent, or 0 if there is none
	 */
	public Integer getCommonGrandParent(Set<ISMLocation>iLocations){
		// Find the grand parent of the first location
		ISMLocation iLocation = (ISMLocation) iLocations.toArray()[0];
		Set<Integer>parentIds = getParentIds(iLocation);
		Set<Integer>grandParentIds = new HashSet<Integer>();
		Iterator<Integer> itr = parentIds.iterator();
		while(itr.hasNext()){
			// Each parent id must be in the table, since getParents is called on the entry found.
			LocationEntry entry = getLocation(itr.next());
			grandParentIds.addAll(entry.getParents());
			}
		
		// Now iterate through the rest of the locations to get a common denominator
		for(int i = 1; i < iLocations.size(); i++){
			iLocation = (ISMLocation) iLocations.toArray()[i];
			parentIds = getParentIds(iLocation);
			Set<Integer>gpIds = new HashSet<Integer>();
			itr = parentIds.iterator();
			while(itr.hasNext()){
				LocationEntry entry = getLocation(itr.next());
				gpIds.addAll(entry.getParents());
				}
			// What is left behind in grandParentIds is the intersection
			grandParentIds.retainAll(gpIds);
			if(grandParentIds.isEmpty()){
				// there is no common grand parent
				return 0;
				}
			}
		// When several grandparents are shared, HashSet order decides which one is returned.
		return (Integer) grandParentIds.toArray()[0]; 
	
		}
	
	/**
	 *  get a set of the parent ids of all locations matching a location.
	 * @param iLocation - an ISMLocation instance
	 * @return a set of parent ids. It is never null.
	 */
	private Set<Integer> getParentIds(ISMLocation iLocation){
		Set<Integer>result = new HashSet<Integer>();
		List<Integer> ids = getLocationIds(iLocation);
		if(ids == null){
			return result;
			}
		for(int i = 0; i < ids.size(); i++){
			LocationEntry entry  =getLocation(ids.get(i));
			result.addAll(entry.getParents());
			}
		return result;
		}
	
	/**
	 * Check if childId is a child (one level deep) of parent id.
	 * @param parentId
	 * @param childId
	 * @return
	 */
	public boolean isParent(Integer parentId, Integer childId){
		LocationEntry entry = getLocation(parentId);
		// An unknown parent or a missing children list gives false.
		if(entry == null || entry.getChildren() == null){
			return false;
			}
		return entry.getChildren().contains(childId);
		}
	
	/**
	 * Check if the childId is a grandchild of the parent id
	 * @param parentId
	 * @param childId
	 * @return
	 */
	public boolean isGrandParent(Integer parentId, Integer childId){
		LocationEntry entry = getLocation(parentId);
		// parentId must be in the table; a grandchild is a child of one of its children.
		for(Integer id: entry.getChildren()){
			if(isParent(id, childId)){
				return true;
				}
			}
		return false;
		}

	public boolean isUSTerritory(String name) {
		// Find out whether the name is a US territory
		String[][] additionalUSTerritories = {{"Puerto Rico", "US-PR", "PR", "P.R."}, {"Guam", "US-GU", "GU"}, {"American Samoa", "US-AS", "AS"}, 
				{"United States Virgin Islands", "U.S. Virgin Islands", "Virgin Islands", "US-VI", "VI"}, 
				{"Federated States of Micronesia", "FM"}, {"Marshall Islands", "MH"}, {"Northern Mariana Islands", "MP"}, {"Palau", "PW"}, 
				{"Armed Forces Europe", "AE"}, {"Armed Forces Pacific", "AP"}, {"Armed Forces Americas", "AA"}};
		for(int i = 0; i < additionalUSTerritories.length; i++){
			String[]territory = additionalUSTerritories[i];
			// Names and short codes in a row are matched case-insensitively, so "pr" or "P.R."
			// counts; name must not be null.
			if(name.toLowerCase().equals(territory[0].toLowerCase())){
				return true;
				}
			for(int j = 1; j < territory.length; j++){
				if(name.toLowerCase().equals(territory[j].toLowerCase())){
					return true;
					}
				}
			}
		return false;
		}

	public boolean isNonCountry(String name) {
		// Find out whether the name is a region that is not listed as a country of its own
		String[][] nonCountries = {{"England"}, {"Scotland"}, {"Wales"}, {"Northern Ireland"}, 
				{"Taiwan", "TW", "TWN", "Chinese Taipei"}, {"Macao", "MO", "Macao", "MAC"},
				{"Hong Kong", "HK", "HKG", "H.K."}, {"French Guyana"}, {"Tahiti"}, {"Guadeloupe"}, {"Palestine"}, 
				{"Micronesia"}, {"Martinique"}
		};
			
		for(int i = 0; i < nonCountries.length; i++){
			String[]territory = nonCountries[i];
			// Same matching as for territories: any entry of a row, ignoring case.
			if(name.toLowerCase().equals(territory[0].toLowerCase())){
				return true;
				}
			for(int j = 1; j < territory.length; j++){
				if(name.toLowerCase().equals(territory[j].toLowerCase())){
					return true;
					}
				}
			}
		return false;
		}
	
	/**
	 * Return the Id of the US state if it is one else return -1;
	 * @param name
	 * @return
	 */
	public Integer getUSStateId(String name){
		Integer usId = getLocationIdsForName(UNITED_STATES_OF_AMERICA).get(0);
		// A state is an entry with map id a1 that is a child or grandchild of the US id.
		List<Integer> locIds = getLocationIds(new SMLocation(name), "a1");
		for(Integer locId: locIds){
		
			if(isGrandParent(usId,locId) || isParent(usId,locId)){
				return locId;
				}
			}
		return -1;
		}
	/**
	 * Check if this ISMLocation set contains only names that are US States and Territories.
	 * 
	 * @param iLocations a set of ISMLocation instances.
	 * @return the matching US states and/or territories in a JSONObject else null 
	 */
	public JSONObject containsUSStatesAndTerritoriesOnly(Set<ISMLocation>iLocations){
		JSONObject result = new JSONObject();

		boolean hasUSStates = false;
		boolean hasUSTerritories = false;

		for(ISMLocation iLocation: iLocations){
			String name = iLocation.getName();
			Integer id = getUSStateId(name);
			if(id != -1){
				// This is a US state
				hasUSStates = true;
				// Only ambiguous state names go into the result; the others keep their value in
				// the map.
				if(ambiguityHandler.isAmbiguous(name)){
					// Ambiguous names are resolved to the US state
					result.put(name, id);
					}
				continue;
				}
			if(isUSTerritory(name)){
				hasUSTerritories = true;
				
				List<Integer> locIds = getLocationIds(iLocation);
				if(locIds == null){
					// A territory with no id in the table is still recorded, with 999999 as its
					// value.
					result.put(name, 999999);
					continue;
					}
				result.put(name, locIds.get(0));
				continue;
				}
			// Any other known location means this is not a set of US states and territories only
			List<Integer> locIds = getLocationIds(iLocation);
			// Names with no match in the table are ignored. A result is returned only when states
			// and territories both appear.
			if(locIds != null && locIds.size() > 0){
				return null;
				}
			}
		if(hasUSStates && hasUSTerritories){
			return result;
			}
		
		return null;
		}
	/**
	 * Check if countries together with regions that are not countries of their own are present.
	 * 
	 * @param iLocations
	 *        a set of ISM Location instances
	 * @return the matching ids by name else null
	 */
	public JSONObject containsExtendedCountries(Set<ISMLocation>iLocations){
		JSONObject result = new JSONObject();
	
		boolean hasCountries = false;
		boolean hasNonCountries = false;
	
		for(ISMLocation iLocation: iLocations){
			String name = iLocation.getName();
			// Countries are entries with map id n. A name that is neither a country nor in the
			// non-country list, including an unknown one, makes the whole check return null.
			List<Integer>ids = getLocationIds(iLocation, "n");
			if(!ids.isEmpty()){
				hasCountries = true;
				if(ambiguityHandler.isAmbiguous(name)){
					// Ambiguous names are resolved to the country
					result.put(name, ids.get(0));
					}
				continue;
				}
			if(isNonCountry(name)){
				hasNonCountries = true;
				// Map id a1 is tried first, then a2; a region with neither is still counted but
				// gets no id.
				ids = getLocationIds(iLocation, "a1");
				if(ids.isEmpty()){
					// If we cannot find an a1, then find an a2
					ids  = getLocationIds(iLocation, "a2");
					}
				if(!ids.isEmpty()){
					result.put(name, ids.get(0));
					}
				continue;
				}
			return null;
			}
		if(hasCountries && hasNonCountries){
			return result;
			}
		
		return null;
		}

	/**
	 * This checks for equality of Names or aliases
	 * @param name
	 * @param entry
	 * @return true if success, else false
	 */
	public boolean equalsNameOrAlias(String name, LocationEntry entry){
		// The entry's alias list must not be null.
		return equalsNormalized(name, entry.getName()) 
				|| containsNormalized(entry.getAliases(), name);
		}
	

	/**
	 * @param path1 - one complete path
	 * @param path2 - another complete path
	 * @return a non null path of the common elements in the two paths.
	 */
	private List<Integer> getCommonPath(List<Integer> path1, List<Integer> path2){
		// The common part is the shared prefix up to the shorter length, so [1, 5, 9, 20] and [1,
		// 5, 9, 33] give [1, 5, 9]. path1 must hold at least one element. Its first element is
		// kept even when path2 starts differently, so [1, 5] and [2, 7] give [1].
		int count = path1.size();
		if(path2.size() < count){
			count = path2.size();
			}
		List<Integer>commonPath = new ArrayList<Integer>();
		// The first element is always taken as common, so the counter starts at 1
		commonPath.add(path1.get(0));
		for(int i = 1; i < count; i++){
			Integer p1 = path1.get(i);
			Integer p2 = path2.get(i);
			if(!p1.equals(p2)){
				break;
				}
			commonPath.add(path1.get(i));
			}
		return commonPath;
		}

	/**
	 * Gets all parents up to root
	 * @param locationId - id of leaf
	 * @return List from the root down to the leaf.
	 */
	public List<Integer>getPathToRoot(Integer locationId){
		// Only the first parent is followed at each level. The result runs from the root down and
		// ends with locationId, so 9 -> 5 -> 1 gives [1, 5, 9]. It is empty when the id is unknown
		// or has no parent, so a root gets no path at all.
		Integer parentId = null;
		LocationEntry node = null;
		List<Integer>path = new ArrayList<Integer>();

		if(parentId == null){
			LocationEntry entry = getLocation(locationId);
			if(entry == null){
				return path;
				}
			parentId = entry.getFirstParentId();
			}
		if(parentId == null){
			return path;
			}
		node = locationTable.get(parentId);
		if(node == null){
			return path;
			}
		// Since we have to reverse this list, it's best to use a stack.
		Stack<Integer>stack = new Stack<Integer>();
		stack.push(parentId);
		Integer parent;
		// Every first parent met here must be in the table; the walk stops at the first entry with
		// no parents.
		while(node.getParents().size() > 0){
			parent = node.getFirstParentId();
			stack.push(parent);
			node = locationTable.get(parent);
			}
		while(!stack.isEmpty()){
			path.add(stack.pop());
			}
		// Add the original location as the last element in the path
		path.add(locationId);
		return path;
		}

	/**
	 * Compare 2 names after normalizing them
	 * @param name
	 * @param name2
	 * @return
	 */
	private boolean equalsNormalized(String name, String name2){
		return locationTableHandler.equalsNormalized(name, name2);
		}
	
	/**
	 * Normalize a name
	 * @param name
	 * @return
	 */
	public String normalize(String name){
		return locationTableHandler.normalize(name);
		}
	
	public String replaceSpecialChars(String inputName){
		
		// Decomposes to NFD and strips the combining marks, so "São" becomes "Sao".
		return Normalizer.normalize(inputName,Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+",""); 
		}

	/**
	 * Check if a name exists in a list of names, after normalizing them
	 * @param names
	 * @param name
	 * @return
	 */
	private boolean containsNormalized(List<String>names, String name){
		String normalizedName = normalize(name);
		for(String nameInList: names){
			String normalizedNameInList = normalize(nameInList);
			if(normalizedNameInList.equals(normalizedName)){
				return true;
				}
			}
		return false;
		}

	/**
	 * Go up the hierarchy and find the parent which is the requested type
	 * @param entry - LocationEntry instance of some location
	 * @param requestedType
	 * @return
	 */
	public LocationEntry getParentOfType(LocationEntry entry, LocationEntry.Type requestedType){
		LocationEntry parent = null;
		Integer parentId = -1;
		LocationEntry.Type type;
		do{
			parentId = entry.getFirstParentId();
			parent = getLocation(parentId);

			// If we reach WORLD, then return null; the parent isn't of the type requested
			type = parent.getType();
			// Walks first parents upward. Asking for WORLD itself yields null, and every entry on
			// the way must have a parent in the table.
			if(type == LocationEntry.Type.WORLD){
				return null;
				}
			entry = parent;
			}
		while(type != requestedType);
		return parent;
		}

	/**
	 * Get the location id of the given location whose first parent has the given name.
	 * @param locationName  the location name to look for. This could be an alias.
	 * @param parentName the parent name of the current name.
	 * @return the id of the location if exactly one matches, else null
	 */
	public Integer getLocationId(String locationName, String parentName){
		List<Integer> locIds = getLocationIdsForName(locationName);
		if(locIds != null){
			List<Integer> parentIds = new ArrayList<Integer>();
			
			// More than 1 element may mean there is an ambiguous location present
			for(int i = 0; i < locIds.size(); i++) {
				Integer locId = locIds.get(i);
				LocationEntry entry = getLocation(locId);
				Integer pid = entry.getFirstParentId();
				LocationEntry parentEntry = getLocation(pid);
				// Parent names are compared exactly, not normalized. With several matches, null is
				// returned after the message is printed.
				if(parentEntry.getName().equals(parentName)) {
					parentIds.add(locId);
					}
				}
			if(parentIds.size() == 1) {
				return parentIds.get(0);
				}
			else if(parentIds.size() > 1) {
				System.out.println("not unique "+parentName+"="+parentIds);
				}
			}
		return null;
		}
	
	/**
	 * Get all ids of a location with the argument name and which have the same ancestry. There may be more
	 * than one id if there are more than one location matching name with the same ancestry. This
	 * list will not include postal levels.
	 * 
	 * @param iLocation This is a ISMLocation instance which we need to check for ids.
	 * @return a list of ids with the given name and ancestry, or null if none are found.
	 * 
	 */
	public List<Integer> getLocationIds(ISMLocation iLocation){
		if(iLocation == null){
			return null;
			}
	
		List<Integer> locIdsForName = getLocationIdsForName(iLocation.getName());
		if(locIdsForName == null){
			return null;
			}
		LocationEntry entry;
		List<Integer> locIdsForNameNonPostal = new ArrayList<Integer>();
		List<Integer> result = new ArrayList<Integer>();
		for(Integer locIdForName: locIdsForName){
			entry = getLocation(locIdForName);
			// Entries whose map id starts with p are left out; if none remain, null is returned.
			if(!entry.getMapId().startsWith("p")){
				locIdsForNameNonPostal.add(locIdForName);
				}
			}
		if(locIdsForNameNonPostal.isEmpty()){
			return null;
			}
	
		List<Integer> path=  null;
		String name = "";
		Integer locId = -1;
		// Without ancestors all non postal locations with the name are returned; otherwise only those whose
		// path to the root contains all the ancestors
		List<ISMLocation> ancestryLocations = iLocation.getAncestryLocations();
		if(ancestryLocations == null || ancestryLocations.isEmpty()){
			return locIdsForNameNonPostal;
			}
		
		for(Integer locIdForNameNonPostal: locIdsForNameNonPostal){
			path = getPathToRoot(locIdForNameNonPostal);
			int pathIndex = 0;
			int pathLen = path.size();
			int foundCount = 0;
			// Loop over the ancestors in reverse order
			for(int i = ancestryLocations.size() - 1; i >= 0; i--){
				name = ancestryLocations.get(i).getName();
				// Ancestors are read from the last one back and the path from the root forward,
				// and pathIndex never moves back. Each ancestor must therefore sit deeper in the
				// path than the one matched before it. The last path element, the location itself,
				// is never compared.
				while(pathIndex < pathLen - 1){
					locId = path.get(pathIndex);
					entry = getLocation(locId);
					pathIndex++;
					if(equalsNameOrAlias(name, entry)){
						foundCount++;
						break;
						}
					}
				}
			// If all ancestor have been found then OK
			if(foundCount == ancestryLocations.size()){
				result.add(locIdForNameNonPostal);
				}
			}
		if(result.isEmpty()){
			return null;
			}
	
		return result;
		}

	/**
	 * Determines if the locations are generic geographical regions such as northern, south, west etc
	 * @param locations
	 * @return
	 */
	public boolean isGenericRegion(List<ISMLocation>locations){
		if(locations == null || locations.isEmpty()){
			return false;
			}
		
		String[] genericRegions = {"north", "south", "east", "west", "central", "north east", 
				"north west", "south east", "south west", "northeast", "northwest", "southeast", "southwest",
				"eastern", "northern", "western", "southern"};
		int found = 0;
		int threshold = 80;
		List<String> list = Arrays.asList(genericRegions);
		for(ISMLocation loc: locations){
			// Exact lower-cased match, so "North-East" does not count.
			if(list.contains(loc.getName().toLowerCase())){
				found++;
				}
			}
		// Integer percentage: 4 of 5 gives 80 and passes, 3 of 4 gives 75 and fails.
		int ratio = found *100/locations.size();
		return ratio >= threshold;
		}

	/**
	 * Check if the location lies within a country, i.e. is not the world, a continent, a subregion or a country
	 * @param locId
	 * @return
	 */
	public boolean isInACountry(Integer locId){
		LocationEntry entry = getLocation(locId);
		LocationEntry.Type type = entry.getType();
		// Anything below country level counts as lying in a country; locId must be in the table.
		if(type == LocationEntry.Type.WORLD || type == LocationEntry.Type.CONTINENT
				|| type == LocationEntry.Type.SUBREGION || type == LocationEntry.Type.COUNTRY){
			return false;
			}

		return true;
		}
	
	/**
	 * List all ids that have the argument names and ancestor. That is, return a list of ids, where each id is a
	 * location whose ancestor is the given argument ancestor, and the location's name matches the argument name.
	 * For eg, if there is a single location with the name Boise and with ancestor of Kentucky, then if you call this
	 * with "Boise" and "Kentucky", the returned list will have one id.
	 * @see #getLocationIdsForName
	 * @param name
	 * @param ancestor
	 * @return a list of ids with the given name and ancestry.
	 */
	public List<Integer> getLocationIdsWithAncestor(String name, String ancestor){
		List<Integer> ids = new ArrayList<Integer>();
		List<Integer> ancestorIds = getLocationIdsForName(ancestor);
		List<Integer> nameIds = getLocationIdsForName(name);

		// Returns null when either name is unknown, and an empty list when no pair matches.
		if(ancestorIds == null || ancestorIds.size() == 0 || nameIds == null || nameIds.size() == 0){
			return null;
			}
		for(int i = 0; i < ancestorIds.size(); i++){
			Integer ancestorId = ancestorIds.get(i);
			for(int j = 0; j < nameIds.size(); j++){
				if(this.isAncestor(ancestorId, nameIds.get(j))){
					Integer id = nameIds.get(j);
					// A name id that lies under several matching ancestors is added once.
					if(!ids.contains(id)){
						ids.add(id);
						}
					}
				}
			}

		return ids;
		}
	}

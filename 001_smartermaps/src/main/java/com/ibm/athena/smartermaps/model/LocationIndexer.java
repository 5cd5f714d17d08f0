package com.ibm.athena.smartermaps.model;

import com.ibm.athena.smartermaps.ISMLocation;
import com.ibm.athena.smartermaps.SMLocation;
import com.ibm.athena.smartermaps.model.LocationEntry.Type;
import com.ibm.athena.smartermaps.util.MapsUtilities;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

public class LocationIndexer {

	private static final String CUSTOMER_ALIASES_RESOURCE = "/mapFiles/customerAliases.txt";

	public static final String UNITED_STATES_OF_AMERICA = "United States of America";
	
	private static final LocationIndexer INSTANCE = new LocationIndexer();

	private Map<Integer, LocationEntry> locationTable = null;

	private MapsUtilities mapUtilities = null;
	private AmbiguityHandler ambiguityHandler = null;
	private LocationTableHandler locationTableHandler = null;
	
	private boolean useMapbox = false;

	private static final String ALASKA = "Alaska";
	private static final String HAWAII = "Hawaii";
	private static final String PUERTO_RICO = "Puerto Rico";
	private static final String GUAM = "Guam";

	public static final String CHINA_TAIWAN_PROPERTY = "ChinaTaiwanPrecedence";
	public static final String CHINA = "China";
	public static final String TAIWAN = "Taiwan";

	public static final String INDIA_PAKISTAN_PROPERTY = "IndiaPakistanPrecedence";
	public static final String INDIA = "India";
	public static final String PAKISTAN = "Pakistan";
	public static final String JAMMU_AND_KASHMIR = "Jammu and Kashmir";
	public static final String NORTHERN_AREAS = "Northern Areas";

	public static final String ISRAEL_WEST_BANK_PROPERTY = "IsraelWestBankPrecedence";
	public static final String ISRAEL = "Israel";
	public static final String WEST_BANK = "West Bank";
	
	/**
	 * Only IsraelPrecedence, PakistanPrecedence and TaiwanPrecedence change the parent chosen in
	 * getParentIdWithDisputedTerritories.
	 */
	public static enum DisputedTerritories {
		ChinaPrecedence,
		TaiwanPrecedence,
		IndiaPrecedence,
		PakistanPrecedence,
		IsraelPrecedence,
		WestBankPrecedence
	};

	private  LocationIndexer () {
		mapUtilities = new MapsUtilities();
		ambiguityHandler = new AmbiguityHandler();
		// The ambiguity handler gets a reference back to this indexer before the table is loaded.
		ambiguityHandler.setIndexer(this);
		locationTableHandler = new LocationTableHandler();
		// A failure while loading the table is printed and swallowed. The instance is still
		// created, and locationTable then stays null.
		try {
			locationTable = locationTableHandler.getLocationTable();
			addCustomerAliases();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One instance is built when the class loads, and it loads the location table and customer
	 * aliases at that time.
	 */
	public static LocationIndexer getInstance() {
		return INSTANCE;
	}

	/**
	 * Each name and each alias gives its own entry with the same id.
	 */
	public List<AddressIndex> getAllNames() {
		List<AddressIndex> allNames = new ArrayList<AddressIndex>();
		Set<Integer> keys = locationTable.keySet();
		for (Integer locId : keys) {
			LocationEntry locationEntry = locationTable.get(locId);
			String name = locationEntry.getName();
			allNames.add(new AddressIndex(name, locId));
			List<String> aliases = locationEntry.getAliases();
			if (aliases.size() > 0) {
				for (int i = 0; i < aliases.size(); i++) {
					allNames.add(new AddressIndex(aliases.get(i), locId));
				}
			}
		}
		return allNames;
	}

	/**
	 * Find the feature for an entry's name (or alias)
	 * @param geoJSON to search
	 * @param entry whose name (or alias) to find
	 * @return JSON object 
	 */
	public JSONObject getFeatureForName(JSONObject geoJSON, LocationEntry entry) {
		JSONArray featuresObjArr = (JSONArray) geoJSON.get("features");
		// The first feature whose name matches the entry's name or an alias is returned. Null
		// means no feature matched.
		for (int i=0; i<featuresObjArr.size(); i++) {
			JSONObject featureObj = (JSONObject) featuresObjArr.get(i);
			JSONObject propObj = (JSONObject) featureObj.get("properties");
			String name = propObj.get("name").toString();
			if (equalsNameOrAlias(name, entry)) {
				return featureObj;
			}
		}
		return null;
	}

	public LocationEntry getLocation(Integer locationId) {
		return locationTable.get(locationId);
	}

	/**
	 * Cities are always excluded. Returns null when the handler has no ids for the name.
	 */
	public List<Integer> getLocationIds(String name) {
		List<Integer> ids = locationTableHandler.getAllLocationIds(name);
		List<Integer> nonCityIds = new ArrayList<Integer>();
		if (ids == null) return null;
		for (Integer id : ids) {
			if (getLocation(id).getType() == LocationEntry.Type.CITY) {
				continue;
			}
			nonCityIds.add(id);
		}
		return nonCityIds;
	}

	/**
	 * Return list of ids with this type.
	 * Return empty list if none or error. Never null
	 * @param iLocation
	 * @param type
	 * @return
	 */
	public List<Integer> getLocationIds(ISMLocation iLocation, Type type) {
		List<Integer> ids = new ArrayList<Integer>();
		List<Integer>allIds = getLocationIds(iLocation);
		if (allIds == null) return ids;
		for (Integer id : allIds) {
			// A null type keeps every candidate.
			if ((type != null) && (getLocation(id).getType() != type)) {
				continue;
			}
			ids.add(id);
		}
		return ids;
	}
		
	/**
	 * Return the id of the nearest common node in the hierarchy from 
	 * a list of location ids
	 * 
	 * @param locIds
	 * @return
	 */
	private Integer getNearestCommonAncestorId(List<Integer> locIds, 
			List<DisputedTerritories> dTerritories) {
		if (locIds == null || locIds.size() < 1) return null;
		// A single id is its own answer, so no parent lookup is done.
		if (locIds.size()== 1) {
			return (Integer) locIds.toArray()[0];
		}
		List<Integer> path = null;
		Integer first = null;
		for (Integer locId : locIds) {
			if (locId == null) continue;
			if (first == null) {
				first = locId;
				path = getPathToRoot(locId, dTerritories);
			}
			else {
				List<Integer> path1 = getPathToRoot(locId, dTerritories);
				path = getCommonPath(path, path1);
			}
		}
		// The nearest common ancestor is the deepest element of the shared path. For [1,5] that is
		// 5.
		int lastIndex = path.size()-1;
		return path.get(lastIndex);
	}

	/**************************************************************************
	 * 
	 * Disputed Territories
	 * 
	 *************************************************************************/

	/**
	 * Return the parent id to use instead of the node's own parent when a
	 * disputed territory precedence applies, otherwise null.
	 * 
	 * TODO If we are to extend to hundreds of  disputes then defer to 
	 * a table.
	 * 
	 * @param locId
	 * @param dTerritories
	 * @return
	 */
	private Integer getParentIdWithDisputedTerritories(Integer locId, 
			List<DisputedTerritories> dTerritories) {
		if (dTerritories == null) return null;
		// The checks run in this order and the first that matches wins. Israel and Pakistan apply
		// only when that precedence is requested. Taiwan defaults under China and Northern Areas
		// under India unless the opposite precedence is requested. Each uses the first id found
		// for the target country's name.
		if (dTerritories.contains(DisputedTerritories.IsraelPrecedence) &&
				hasAncestor(locId, WEST_BANK))
			return this.getLocationIds(ISRAEL).get(0);
		if (dTerritories.contains(DisputedTerritories.PakistanPrecedence) &&
				hasAncestor(locId, JAMMU_AND_KASHMIR))
			return this.getLocationIds(PAKISTAN).get(0);
		if (!dTerritories.contains(DisputedTerritories.TaiwanPrecedence) &&
				hasAncestor(locId, TAIWAN))
			return this.getLocationIds(CHINA).get(0);
		if (!dTerritories.contains(DisputedTerritories.PakistanPrecedence) &&
				hasAncestor(locId, NORTHERN_AREAS))
			return this.getLocationIds(INDIA).get(0);
		return null;
	}
	private boolean hasAncestor(Integer locId, String name) {
		LocationEntry entry = getLocation(locId);
		if (entry == null || entry.getParents() == null) return false;
		// The entry itself is tested before its parents, so a location named like the territory
		// counts as having it as an ancestor. The root is never tested, because the loop stops at
		// the entry with no parents.
		while (!entry.getParents().isEmpty()) {
			if (entry.getName().equals(name)) return true;
			locId = entry.getFirstParentId();
			entry = getLocation(locId);
			if (entry == null || entry.getParents() == null) return false;
		}
		return false;
	}
	/**
	 * Does this node have this as an ancestor ?
	 * 
	 * This includes hierarchy changes for disputed territories and US territories.
	 * 
	 * @param smallestAncestorId
	 * @param locId
	 * @param dTerritories
	 * @return
	 */
	public boolean isAncestor(Integer smallestAncestorId, Integer locId, 
							List<DisputedTerritories> dTerritories) {
		// A location is not its own ancestor.
		if (Objects.equals(smallestAncestorId, locId)) return false;

		String ancestorName = getLocation(smallestAncestorId).getName();
		// Territories typed COUNTRY (Puerto Rico, Guam, ...) are treated as lying inside the
		// United States, although the table does not place them under it.
		if (ancestorName.equals(UNITED_STATES_OF_AMERICA)) {
			LocationEntry entry = getLocation(locId);
			String locationName = entry.getName();
			if (entry.getType() == Type.COUNTRY && isUSTerritory(locationName)) {
				return true;
			}
		}
		
		List<Integer> path = getPathToRoot(locId, dTerritories);
		return path.contains(smallestAncestorId);
	}

	public boolean isAncestor(String ancestor, String name, 
			List<DisputedTerritories> dTerritories) {
		List<Integer>ancestorIds = getLocationIds(ancestor);
		List<Integer> nameIds= getLocationIds(name);
		if (ancestorIds == null || ancestorIds.size() == 0 || nameIds == null) return false;
		if (nameIds.size() == 0) return false;
		for (int i=0; i<ancestorIds.size(); i++){
			for (int j=0; j<nameIds.size(); j++) {
				if (this.isAncestor(ancestorIds.get(i), nameIds.get(j), dTerritories)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**************************************************************************
	 *  
	 *   API
	 * 
	 *   Find the smallest map containing a set of locations
	 *   
	 *   @param locationMap locations to search with their ids (null if unresolved)
	 *   @param dTerritories disputed territory precedences
	 *   @param boundingRegion use the world as the map
	 *   @return map constructed from GeoJSON files
	 *   
	 *************************************************************************/
	
	public synchronized JSONObject getSmallestGeoJSON (Map<ISMLocation, Integer>locationMap, 
			List<DisputedTerritories> dTerritories,
			boolean boundingRegion) {

		JSONObject geoJSON = new JSONObject();

		// no hits
		if (locationMap.isEmpty()) return geoJSON;
		
		// Find the common parent/ancestor
		Integer ancestorId = null;
		// This returns non-null only when the set mixes US states with US territories and nothing
		// else that is in the table. In that case the map is forced to be the United States.
		JSONObject statesAndTerritories = containsUSStatesAndTerritoriesOnly(locationMap.keySet());
		boolean mapCompleted = true;
		for (Entry<ISMLocation, Integer> entry : locationMap.entrySet()) {
			if (entry.getValue() == null) {
				mapCompleted = false;
				break;
			}
		}
		// Every non-null value stays in locIds here. Ids resolved below are written back into
		// locationMap, which the caller sees after the call.
		if (!mapCompleted || statesAndTerritories != null) {	
			//
			// Unresolved locations, or US states plus territories
			//
			JSONObject extendedCountries = containsExtendedCountries(locationMap.keySet());
			List<Integer> locIds = new ArrayList<Integer>();
			for (Integer locId : locationMap.values()) {
				if (locId == null) continue;
				locIds.add(locId);
			}
			if (statesAndTerritories != null) {
				for (ISMLocation key : locationMap.keySet()) {
					String name = key.getName();
					Integer id = (Integer) statesAndTerritories.get(name);
					if (id != null) {
						locationMap.put(key, id);
					} 
				}
				// Only ambiguous state names and the territories are mapped in
				// statesAndTerritories. Other states keep the ids already held in locationMap.
				ancestorId = getLocationIds(LocationIndexer.UNITED_STATES_OF_AMERICA).get(0);
			}
			else if (extendedCountries != null) {
				for (ISMLocation key : locationMap.keySet()) {
					String name = key.getName();
					Integer id = (Integer) extendedCountries.get(name);
					if (extendedCountries.get(name) != null) {
						locIds.add(id);
						locationMap.put(key, id);
					}
				}
				ancestorId = getNearestCommonAncestorId(locIds, dTerritories);
			}
			else {
				// The first ancestor guides the ambiguity handler. It is computed again below once
				// the handler has resolved the missing ids.
				ancestorId = getNearestCommonAncestorIdForLocations(locationMap.keySet(), dTerritories);
				JSONObject ambiguityResult = ambiguityHandler.processAmbiguousList(locationMap.keySet(), 
						dTerritories, ancestorId);
				String errors = (String) ambiguityResult.get("errors");
				if (errors != null && errors.length() > 0) {
					return ambiguityResult;
				}
				//Now update the resolved Ids and set the ancestorId to be smallest common ancestor
				JSONObject resolvedIds = (JSONObject) ambiguityResult.get("resolvedIds");
				for (ISMLocation key : locationMap.keySet()) {
					String name = key.getName();
					// Only unresolved entries take a resolved id. An id already given is never
					// overridden.
					if (locationMap.get(key) == null) {
						Integer id = (Integer) resolvedIds.get(name);
						if (id != null) {
							locationMap.put(key, id);
						}
					}
				}
				List<Integer> list = new ArrayList<Integer>();
				list.addAll(locationMap.values());
				ancestorId = getNearestCommonAncestorId(list, dTerritories);
			}
		}
		else {
			// all ids known - reject locations that contain another location
			List<Integer> locIds = new ArrayList<Integer>();
			locIds.addAll(locationMap.values());
			ancestorId = getNearestCommonAncestorId(locIds, dTerritories);
			// A request naming a location together with one that contains it is rejected with an
			// "errors" member instead of a map.
			String errors = ambiguityHandler.locationsThatContainOtherLocation(locIds, dTerritories);
			if (errors.length() > 0) {
				geoJSON.put("errors", errors);
				return geoJSON;
			}
		}
		LocationEntry ancestor = getLocation(ancestorId);
		if (ancestor == null)
			return null;

		List<String> locationNames = new ArrayList<String>();
		for (ISMLocation key : locationMap.keySet()) {
			locationNames.add(normalize(key.getName()));
		}
		
		// If we are forcing a bounding region set the ancestor to the world
		if (boundingRegion) {
			ancestorId = 1;
			ancestor = getLocation(ancestorId);
		}
		
		// Get the JSON for the parent		
		String geoJSONString = null;

		// guard against cities - use their parent instead
		if (ancestor.getType() == Type.CITY) {
			Integer parent = ancestor.getFirstParentId();
			ancestor = locationTable.get(parent);
		}
		// Get the GeoJSON of the parent
		geoJSONString = getGeoJSON(ancestor);

		//  Collect the location ids and make sure each is known
		List<Integer> locIds = new ArrayList<Integer>();
		locIds.addAll(locationMap.values());
		// Any id still unknown at this point aborts the whole map with null, before any parsing.
		for (Integer locId : locationMap.values()) {
			LocationEntry entry = getLocation(locId);
			if (entry == null) return null;
		}

		// Extract mapJSON
		try {
			geoJSON = JSONObject.parse(geoJSONString);

			// Resolve Continents and Subregions
			geoJSON = resolveContinentsAndSubRegions(geoJSON, locIds, dTerritories);

			// Ensure the map is complete
			geoJSON = resolveHierarchy(geoJSON, ancestor, locIds);
			
			// replace names and regions if any
			geoJSON = replaceRegions(geoJSON, locationMap);
			
			// process Europe and Eastern Europe (European Russia)
			geoJSON = processEurope(geoJSON, ancestor, locIds);
			
			// add in counties and rename if any - find the state
			geoJSON = addCounties (geoJSON, locationMap, ancestor);
				
			// A small hack to include map Name
			geoJSON.put("mapName", ancestor.getName());
			geoJSON.put("mapId", ancestorId);

			// If a map is 48 or 50 state then accomodate Alaska, Hawai and Puerto Rico
			// if present OK otherwise remove them
			geoJSON =  processUS48or50(geoJSON, ancestor, locIds);

		} catch (Exception e) {
			e.printStackTrace();
			// TODO Handle describing this error better
			return null;
		}
		
		// Now change names of elements in map to names given in iLocations
		for (ISMLocation key : locationMap.keySet()) {
			Integer locId = locationMap.get(key);
			String locNameInitial = key.getName();
			LocationEntry entry = getLocation(locId);
			// A map feature is renamed only when the user's name is an alias that resolves to this
			// same id. Names that resolve elsewhere keep the table name.
			if (locNameInitial.equals(entry.getName())) continue;  // no alias used
			List<Integer> locIds2= getLocationIds(locNameInitial);
			if (locIds2 != null && locIds2.contains(locId)) {
				locationTableHandler.replaceNameInGeoJSON(geoJSON, entry, locNameInitial);
			} 
		}
		
		// Put the ids into the geoJSON for easy accessibility.
		JSONArray ids = new JSONArray();
		for (Integer id : locIds) {
			ids.add(id);
		}

		geoJSON.put("ids", ids);
		
		return geoJSON;
	}

	
	/**
	 * This needs to be generalised
	 * - it could be used for other Members
	 * - it could be used to construct rather than normalise a map
	 * - Russia could be in Europe but also in Asia? 
	 * 
	 * @param geoJSON - the Europe GeoJSON
	 * @param mapEntry - the entry of the map (Europe or Eastern Europe)
	 * @param locIds - the thing to map
	 * @return The geoJSON with Russia being a polygon set
	 */
	private JSONObject processEurope(JSONObject geoJSON, LocationEntry mapEntry, List<Integer> locIds) {
		String mapName = mapEntry.getName();
		// Only these two maps shift Russia. The result is a new object with Russia removed and
		// added back, so Russia ends up last in the features.
		if (mapName.equals("Europe") || mapName.equals("Eastern Europe")) {
			GeoJSONObject europeGJ = new GeoJSONObject(geoJSON.toString());
			GeoJSONFeature featRussia = europeGJ.getFeature("Russia");
			// Only shift Russia when it is on the map
			if (featRussia != null) {
				GeoJSONCoordinates coord = featRussia.getGeometry().getCoordinates();
				JSONArray array = coord.getJSONArray();
				JSONArray newCoordinatesObjArr = mapUtilities.processEuropeanRussia(array);
				GeoJSONCoordinates coord1 = new GeoJSONCoordinates("MultiPolygon", newCoordinatesObjArr);
				featRussia.getGeometry().setCoordinates(coord1);
				europeGJ.removeFeature("Russia");
				europeGJ.addFeature(featRussia.getJSON());
				return europeGJ.getJSON();
			}
		}
		return geoJSON;
	}
	
	/**************************************************************************
	 *  
	 *   Nearest Common Ancestor
	 * 
	 *   Find the nearest common ancestor which is a set of countries
	 *   
	 *************************************************************************/
	
	/**
	 * Compute an ancestor which is a set of Countries First simply 
	 * as the ancestor of all the tables.
	 * 
	 * Second there are refinements which can deal with single ancestors ...
	 * 	Onteria's common ancestors should be Canada
	 * 
	 * @param iLocations
	 * @return
	 */
	public Integer getNearestCommonAncestorIdForLocations(Set<ISMLocation> iLocations, List<DisputedTerritories> dTerritories) {
		if (iLocations == null || iLocations.size() < 1) return null;
		if (iLocations.size()== 1) {
			ISMLocation iLocation = (ISMLocation) iLocations.toArray()[0];
			List<Integer> locIds = getLocationIds(iLocation);
			if (locIds == null || locIds.isEmpty()) return null;
			//TODO AMBIGUITY
			//QUESTION shouldn't I just send all of the ambiguout locations of which there may be > 1 ?
			return locIds.get(0);
		}
		// try a common parent, then a common grandparent
		int ind = getCommonParent(iLocations);
		if (ind > 0) return ind;
		ind = getCommonGrandParent(iLocations);
		if (ind > 0) return ind;
				
		// otherwise compute the longest common path to the root
		List<Integer> maxPath = new ArrayList<Integer>();
				
		//-----------
		// PREFIX
		//-----------
		int len = iLocations.size();
		int ind1 = 0, ind2 = 1;
		ISMLocation iLocation1 = (ISMLocation) iLocations.toArray()[ind1];
		List<Integer> ids1 = getLocationIds(iLocation1);
		// 1 is returned whenever a location has no ids
		if (ids1 == null) return 1;
		ISMLocation iLocation2 = (ISMLocation) iLocations.toArray()[ind2];
		List<Integer> ids2 = getLocationIds(iLocation2);
		if (ids2 == null) return 1;
		// In the prefix step every candidate id of the first two locations is paired. The pairing
		// whose common path is longest is kept, so an ambiguous name resolves to the reading that
		// lies closest to the other location; a pairing sharing only the root does not end the
		// search.
		for (Integer id1 : ids1) {
			List<Integer> path1  =getPathToRoot(id1, dTerritories);
			for (Integer id2 : ids2) {
				List<Integer> path2  =getPathToRoot(id2, dTerritories);
				// possibly one contains the other: the path of the container is the common one
				if (path1.containsAll(path2)) {
					maxPath = new ArrayList<Integer>(path2);
				} else if (path2.containsAll(path1)) { 	
					maxPath = new ArrayList<Integer>(path1);
				} else {
					List<Integer> commonPath = getCommonPath(path1,path2);
					if (maxPath.size() < commonPath.size()) {
						maxPath.clear();
						maxPath.addAll(commonPath);
					}
				}
			}
		}
		//-----------
		// NORMAL
		//-----------
		ind2++;
		// Each further location narrows maxPath to its best-matching candidate. The path only
		// shrinks, and once it is just the root the answer is the world.
		for (; ind2< len; ind2++) {
			iLocation2 = (ISMLocation) iLocations.toArray()[ind2];
			ids2 = getLocationIds(iLocation2);
			if (ids2 == null) return 1;
			List<Integer> maxPath1 = new ArrayList<Integer>();
			for (Integer id2 : ids2) {
				List<Integer> path2 = getPathToRoot(id2, dTerritories);
				List<Integer> commonPath = getCommonPath(maxPath,path2);
				if (maxPath1.size() < commonPath.size()) {
					maxPath1.clear();
					maxPath1.addAll(commonPath);
				}
			}
			maxPath.clear();
			maxPath.addAll(maxPath1);
			if (maxPath.size() == 1) return 1;
		}
		int lastIndex = maxPath.size() - 1;
		Integer root = 0;
		// An empty or root-only path maps to the world id 1.
		if (lastIndex == 0) root = 1;
		else root = maxPath.get(lastIndex);
		return root;
	}

	
	public Integer getCommonParent(Set<ISMLocation> iLocations) {
		// The set's toArray order decides which location comes first, and with several shared
		// parents it decides which one is returned.
		ISMLocation iLocation = (ISMLocation) iLocations.toArray()[0];
		Set<Integer> parentIds = getParentIds(iLocation);
		for (int i=1; i<iLocations.size(); i++) {
			iLocation = (ISMLocation) iLocations.toArray()[i];
			Set<Integer> pIds = getParentIds(iLocation);
			parentIds.retainAll(pIds);
			// Returns 0, not null, when the parent sets do not intersect. Callers test for a
			// positive id.
			if (parentIds.isEmpty()) return 0;
		}
		return (Integer) parentIds.toArray()[0];
	}
	
	public Integer getCommonGrandParent(Set<ISMLocation> iLocations) {//TODO Handle correctly
		ISMLocation iLocation = (ISMLocation) iLocations.toArray()[0];
		Set<Integer> parentIds = getParentIds(iLocation);
		Set<Integer> grandParentIds = new HashSet<Integer>();
		Iterator<Integer> itr = parentIds.iterator();
		while (itr.hasNext()) {
			LocationEntry entry = getLocation(itr.next());
			// Grandparents are collected across all candidate ids and all their parents, so an
			// ambiguous name widens the set.
			grandParentIds.addAll(entry.getParents());
		}
		for (int i=1; i<iLocations.size(); i++) {
			iLocation = (ISMLocation) iLocations.toArray()[i];
			parentIds = getParentIds(iLocation);
			Set<Integer> gpIds = new HashSet<Integer>();
			itr = parentIds.iterator();
			while (itr.hasNext()) {
				LocationEntry entry = getLocation(itr.next());
				gpIds.addAll(entry.getParents());
			}
			grandParentIds.retainAll(gpIds);
			if (grandParentIds.isEmpty()) return 0;
		}
		// Any element of the intersection may be returned when more than one grandparent is
		// shared.
		return (Integer) grandParentIds.toArray()[0];//TODO - what happens with multiple values - parent Ids set.
	}
	
	/** 
	 * Get the set of all the parent ids for this location
	 * 
	 * @param iLocation
	 * @return
	 */
	private Set<Integer> getParentIds(ISMLocation iLocation) {
		Set<Integer> result = new HashSet<Integer>();
		List<Integer> ids = getLocationIds(iLocation);
		if (ids == null) return result;
		for (int i=0; i<ids.size(); i++){
			LocationEntry entry = getLocation(ids.get(i));
			result.addAll(entry.getParents());
		}
		return result;
	}
	
	public boolean isParent(Integer parentId, Integer childId) {
		LocationEntry entry = getLocation(parentId);
		if (entry == null || entry.getChildren() == null) return false;
		return entry.getChildren().contains(childId);
	}
	
	/**
	 * True when childId is a child of one of parentId's children.
	 */
	public boolean isGrandParent(Integer parentId, Integer childId) {
		LocationEntry entry = getLocation(parentId);
		for (Integer id : entry.getChildren()) {
			if (isParent(id,childId)) return true;
		}
		return false;
	}
	
	/**
	 * Add the counties of the states containing the given counties
	 * under "counties", renamed to the names given in locationMap.
	 */
	private JSONObject addCounties (JSONObject geoJSON, 
			Map<ISMLocation, Integer> locationMap, LocationEntry ancestor) throws IOException {
		List<Integer> locIds = new ArrayList<Integer>();
		locIds.addAll(locationMap.values());
		
		// Counties are added only when at least one requested location is a county.
		if (!containsType(locIds,Type.COUNTY)) return geoJSON;
			
		Map<Integer, String> namesMap= new HashMap<Integer, String>();
		for (ISMLocation iLocation : locationMap.keySet()) {
			// Keyed by id so that each county feature can carry the name the user typed.
			namesMap.put(locationMap.get(iLocation), iLocation.getName());
		}
		
		// A county's first parent is taken as its state. Each state appears once, in first-seen
		// order.
		List<Integer> statesWithCounties = getStatesWithCounties(locIds);
		String countyGeoJSONString = "{\"type\":\"FeatureCollection\",\"features\":[]}";
		JSONObject countyGeoJSON = JSONObject.parse(countyGeoJSONString);
		JSONArray features = new JSONArray();
		
		for (Integer locId : statesWithCounties) { 
			LocationEntry stateWithCounties = locationTable.get(locId);
			String stateGeoJSONString = stateWithCounties.getGeoJSON();
			JSONObject stateGeoJSON = null;
			try {
				stateGeoJSON = JSONObject.parse(stateGeoJSONString);
			} catch (Exception e) {
				continue;
			}
			JSONArray stateFeatures = (JSONArray) stateGeoJSON.get("features");
			JSONArray newStateFeatures = new JSONArray();
			for (int i=0; i< stateFeatures.size(); i++) {
				JSONObject feat = (JSONObject) stateFeatures.get(i);
				JSONObject newFeatObj = new JSONObject();
				// Set properties
				JSONObject propObj = (JSONObject) feat.get("properties");
				String name = (String) propObj.get("name");
				String state = (String) propObj.get("state"); // parent name
				JSONObject newPropObj = new JSONObject();
				newPropObj.put("state", state);
				newPropObj.put("name", name);
				newFeatObj.put("properties", newPropObj);
				newFeatObj.put("type", "Feature");
				// The feature's "state" property is used to look the county up under that state.
				Integer countyId = getLocationId(name, state, Type.COUNTY);
				String typedName = namesMap.get(countyId);
				if (typedName != null) {
					newPropObj.put("name", typedName);
				}
				//Set coordinates
				JSONObject geometryObj = (JSONObject) feat.get("geometry");
				JSONObject newGeometry = new JSONObject();
				String type = (String) geometryObj.get("type");
				newGeometry.put("type", type);
				JSONArray coord = (JSONArray) geometryObj.get("coordinates");
				// The coordinate array is shared with the parsed state map, not copied.
				newGeometry.put("coordinates", coord);
				newFeatObj.put("geometry", newGeometry);
				newStateFeatures.add(newFeatObj);
			}
			features.addAll(newStateFeatures);
		}
		countyGeoJSON.put("features", features);
		// Counties go into a separate FeatureCollection under "counties", not into "features".
		geoJSON.put("counties",countyGeoJSON);
		return geoJSON;
	}

	private boolean containsType(List<Integer> locIds, Type type) {
		for (Integer locId : locIds) {
			if (locationTable.get(locId).getType() == type) return true;
		}
		return false;
	}

	private List<Integer> getStatesWithCounties(List<Integer> locIds) {
		List<Integer> result = new ArrayList<Integer>();
		for (Integer locId : locIds) {
			LocationEntry entry = locationTable.get(locId);
			if (entry.getType() == Type.COUNTY) {
				locId = entry.getFirstParentId();
				if (!result.contains(locId)) {
					result.add(locId);
				}
			}
		}
		return result;
	}
	
	/**************************************************************************
	 *  
	 *   Resolve Continents and SubRegions
	 * 
	 *   Replace subregions and continents by merger of children
	 *   
	 *************************************************************************/
	/**
	 * @param geoJSON - geoJSON given by client
	 * @param locIds - resolved locationIds 
	 * @return
	 */
	private JSONObject resolveContinentsAndSubRegions(JSONObject geoJSON, List<Integer>locIds, 
			List<DisputedTerritories> dTerritories) {
		JSONObject result = geoJSON;
		for (Integer locId: locIds) {
			LocationEntry entry = getLocation(locId);
			if (entry == null) continue;
			if (entry.getType() == Type.SUBREGION) {
				// A subregion merges its direct children. A continent merges the children of its
				// subregions, meaning two levels down.
				result= mergePolygons(result, entry.getName(), entry.getChildren(), dTerritories);
			}
			else if (entry.getType() == Type.CONTINENT) {
				List<Integer> countryIds = new ArrayList<Integer>();
				List<Integer> subregionIds = entry.getChildren();
				for (int i=0; i<subregionIds.size(); i++) {
					LocationEntry subregionEntry = getLocation(subregionIds.get(i));
					countryIds.addAll(subregionEntry.getChildren());
				}
				result = mergePolygons(result, entry.getName(), countryIds, dTerritories);
			}
			else if (entry.getType() == Type.WORLD) {
				List<Integer> countryIds = new ArrayList<Integer>();
				Integer id = 0;
				//TODO allow for the fact that countries might not be contiguous in list
				while (true) {
					id++;
					entry = locationTable.get(id);
					if (entry.getType() == Type.COUNTRY) {
						break; // first country found
					}
				}
				while (true) {
					countryIds.add(id);
					id++;
					entry = locationTable.get(id);
					if (entry.getType() != Type.COUNTRY) {
						break; // end of the consecutive countries
					}
				}
				// Using "World" as the group name drops every feature that is not one of these
				// countries.
				result = mergePolygons(result, "World", countryIds, dTerritories);
			}
		}
		return result;
	}
	
	/**
	 * Any country on the map which has one of the given locations as a region
	 * is replaced by the features of its regions: each given region becomes one
	 * feature named as given, the other parts of the country are kept as they are.
	 */
	private JSONObject replaceRegions(JSONObject geoJSON, Map<ISMLocation,Integer> locationMap) {
		Map<String, ArrayList<String>> countriesWithRegions = new HashMap<String, ArrayList<String>>();
		Map <String, String> region2region = new HashMap<String, String>();
		
		JSONObject newGeoJson = new JSONObject();
		newGeoJson.put("type", "FeatureCollection");
		JSONArray newFeatures = new JSONArray();
		newGeoJson.put("features", newFeatures);
		for (Entry<ISMLocation, Integer>locMapEntry: locationMap.entrySet()) {
			LocationEntry entry = getLocation(locMapEntry.getValue());
			// Requested regions are grouped by the name of their country, taken as the first
			// parent. region2region keeps the name the user typed for each region.
			if (entry.getType() == Type.REGION) {
				String regionName = entry.getName();
				region2region.put(regionName, locMapEntry.getKey().getName());
				Integer parentId = entry.getFirstParentId();
				LocationEntry countryEntry = getLocation(parentId);
				String countryName = countryEntry.getName();
				ArrayList<String> regions = countriesWithRegions.get(countryName);
				if (regions == null) regions = new ArrayList<String>();
				regions.add(regionName);
				countriesWithRegions.put(countryName, regions);
			}
		}
		//First copy the unaffected countries
		JSONArray featuresArray = (JSONArray) geoJSON.get("features");
		for (int featIndex = 0; featIndex < featuresArray.size(); featIndex++) {
			JSONObject featureObj = (JSONObject) featuresArray.get(featIndex);
			JSONObject propObj = (JSONObject) featureObj.get("properties");
			String name = (String) propObj.get("name");
			if (countriesWithRegions.get(name) == null) {
				newFeatures.add(featureObj);  // no regions treat as normal
			}
			else {
				ArrayList<String> regionNames = countriesWithRegions.get(name);  // to build
				if (regionNames == null || regionNames.isEmpty()) {
					newFeatures.add(featureObj);
				}
				else {
					// The country's region-level map comes from its first id by name, not
					// necessarily the id on the map.
					List<Integer> countryIds = getLocationIds(name);
					LocationEntry countryEntry = getLocation(countryIds.get(0)); // children list from here
					String countryGeoJSONStr = countryEntry.getGeoJSON();
					JSONObject countryGeoJSON = null;
					try {
						countryGeoJSON = JSONObject.parse(countryGeoJSONStr);
					} catch (Exception e) {}
					// regions detected - now for each merge
					for (int regionIndex = 0; regionIndex < regionNames.size(); regionIndex++) {
						String regionName = null;
						JSONObject 	regionFeature = new JSONObject(),
									regionProperties = new JSONObject(),
									regionGeometry = new JSONObject();
						JSONArray regionCoordinates = new JSONArray();
						regionName = regionNames.get(regionIndex);
						// Each requested region becomes one MultiPolygon feature named as typed by
						// the user.
						regionProperties.put("name", region2region.get(regionName));
						regionGeometry.put("type", "MultiPolygon");
						regionGeometry.put("coordinates", regionCoordinates);
						regionFeature.put("type", "Feature");
						regionFeature.put("properties", regionProperties);
						regionFeature.put("geometry", regionGeometry);
						// Need to strip out the region - could be more than 1 countryCoordinates
						JSONArray countryFeaturesObjArr = (JSONArray) countryGeoJSON.get("features");
						for (int countryIndex = 0; countryIndex < countryFeaturesObjArr.size(); countryIndex++) {
							JSONObject countryFeatureObj = (JSONObject) countryFeaturesObjArr.get(countryIndex);
							JSONObject countryPropObj = (JSONObject) countryFeatureObj.get("properties");
							String region1 = (String) countryPropObj.get("region");
							if (!regionName.equals(region1)) {
								// copy the non-region parts only once
								if (regionIndex == 0 && !regionNames.contains(region1)) 
									newFeatures.add(countryFeatureObj);
							}
							else {
								JSONObject geometryObj = (JSONObject) countryFeatureObj.get("geometry");
								JSONArray coordinates = (JSONArray) geometryObj.get("coordinates");
								String type = (String) geometryObj.get("type");
								if (type.equals("Polygon")) {
									regionCoordinates.add(coordinates);
								} else if (type.equals("MultiPolygon")) {
									for (int i = 0; i < coordinates.size(); i++) {
										JSONArray multiPoly = (JSONArray) coordinates.get(i);
										regionCoordinates.add(multiPoly);
									}
								}
							}
						}
						newFeatures.add(regionFeature);
					}
				}
			}
		}
		return newGeoJson;
	}
	
	/**************************************************************************
	 *  
	 *   Merge Polygon Families
	 * 
	 *   Used for normalisation of Continents and SubRegions
	 *   TODO need to review proliferation of ways of doing this. Note subtly
	 *   	different
	 *   
	 *************************************************************************/
	
	/**
	 * 
	 * @param geojson
	 * @param groupName e.g. "Multiple Africa"
	 * @param childrenIds - ids of the locations to be merged - e.g. "Tunisia"
	 * @param dTerritories
	 * @return
	 */
	public JSONObject mergePolygons(JSONObject geojson, String groupName, List<Integer> childrenIds,
			 List<DisputedTerritories> dTerritories) {
		JSONArray features = (JSONArray) geojson.get("features");

		JSONArray newFeatures = new JSONArray();
		boolean found = false;
		JSONObject groupFeature = new JSONObject();
		JSONObject groupProperties = new JSONObject();
		JSONObject groupGeometry = new JSONObject();
		groupProperties.put("name", groupName);
		groupFeature.put("type", "Feature");
		groupFeature.put("properties", groupProperties);
		groupGeometry.put("type", "MultiPolygon");
		JSONArray coordinates = new JSONArray();
		
		// Simple step to translate childIds to child names for matching
		// ultimately we might fail to look up names in getFeatures()
		// so that should be done via id as well !!! TODO
		List<String> namesInGroup = new ArrayList<String>();		
		for (Integer locId : childrenIds) {
			namesInGroup.add(getLocation(locId).getName());
		}
		
		for (int i = 0; i < features.size(); i++) {
			JSONObject feature = (JSONObject) features.get(i);
			JSONObject propObj = (JSONObject) feature.get("properties");
			String name = (String) propObj.get("name");
			// Handle the situation where this feature belongs to the group
			if (namesInGroup.contains(name)) {
				found = true;
				JSONObject geometry = (JSONObject) feature.get("geometry");
				String type = (String) geometry.get("type");
				// A Polygon's coordinates become one polygon of the MultiPolygon. A MultiPolygon
				// contributes each of its polygons separately.
				if (type.equals("Polygon")) {
					coordinates.add(geometry.get("coordinates"));
				} else if (type.equals("MultiPolygon")) {
					JSONArray multiPolygon = (JSONArray) geometry.get("coordinates");
					for (int j = 0; j < multiPolygon.size(); j++) {
			    		JSONArray multiPoly = (JSONArray) multiPolygon.get(j);
			    		// Russia's polygons that lie east of the date line are left out of the
			    		// merged group.
			    		if (!name.equals("Russia") || !isEastOfDayChangeLine(multiPoly)) {
			    			coordinates.add(multiPoly);
			    		}
					}
				} else {
					System.out.println("bad geometry");
				}
			}
			// Handle the situation where this feature does not belong to the group 
			else {
				// only keep the non-group feature if the group does not represent the world
				if (!groupName.equals("World")) {
					newFeatures.add(feature);
				}
			}
		}
		// If no feature matched, geojson is returned unchanged. Otherwise matched features are
		// replaced by one MultiPolygon named groupName, appended last.
		if (found) {
			groupGeometry.put("coordinates", coordinates);
			groupFeature.put("geometry", groupGeometry);
			newFeatures.add(groupFeature);
			geojson.put("features", newFeatures);
		}
		return geojson;
	}
	
	private boolean isEastOfDayChangeLine(JSONArray multiPoly) {
		// Only the outer ring of the first polygon is examined. A single vertex with negative
		// longitude marks the whole polygon as east of the date line.
		JSONArray outerRing = (JSONArray) multiPoly.get(0);
		for (int i=0; i<outerRing.size(); i++) {
			JSONArray position = (JSONArray) outerRing.get(i);
			Double longitude = (Double)position.get(0);
			if (longitude < 0.0) return true;
		}
		return false;
	}
	
	/**************************************************************************
	 *  
	 *   USA - include Alaska, etc if required otherwise exclude
	 * 
	 *   Handles maps of the "United States of America" and of its "West".
	 *   
	 *************************************************************************/
	/**
	 * @param geoJSON
	 * @param mapEntry
	 * @param locIds
	 * @return
	 */
	private JSONObject processUS48or50(JSONObject geoJSON, LocationEntry mapEntry, List<Integer> locIds) {
		// World maps keep Alaska, Hawaii and the territories as drawn.
		if (mapEntry.getType() == Type.WORLD) return geoJSON;

		String mapName = mapEntry.getName();
		Integer mapParentId = mapEntry.getFirstParentId();
		String mapParentName = locationTable.get(mapParentId).getName();
    	// Only the United States map, or a "West" map whose first parent is the United States, is
    	// adjusted.
    	if (!mapName.equals(LocationIndexer.UNITED_STATES_OF_AMERICA) && 
    			!(mapName.equals("West") && mapParentName.equals(LocationIndexer.UNITED_STATES_OF_AMERICA)))
    		return geoJSON;
    	boolean is50statesMap = false;
    	// here we use the locations to add states 
    	for (Integer locId : locIds) {
    		LocationEntry entry = locationTable.get(locId);
    		String name = entry.getName();
    		// A county counts through its province, so a county in Alaska makes the map a 50 state
    		// map.
    		if (entry.getType() == Type.COUNTY) {
    			LocationEntry prov = getParentOfType(entry, Type.PROVINCE);
    			name = prov.getName();
    		}
    		if (name.equals(ALASKA) || name.equals(HAWAII)) {
    			is50statesMap = true;
    		}
    		// Puerto Rico and Guam are not in the base map, so their feature is appended as well
    		// as switching to 50 states.
    		if (name.equals(PUERTO_RICO) || name.equals(GUAM)) {
    			is50statesMap = true;
    			addUSState(geoJSON, entry, mapEntry);
    		}
    	}
		// if we don't want 50states remove Alaska and Hawaii
    	if (!is50statesMap) {
    		geoJSON = mapUtilities.removePart(geoJSON, ALASKA);
    		geoJSON = mapUtilities.removePart(geoJSON, HAWAII);
    		geoJSON = mapUtilities.removePart(geoJSON, PUERTO_RICO);
    		geoJSON = mapUtilities.removePart(geoJSON, GUAM);
    	} else {
    		//If showing 50 states move Alaska and Hawaii to appropriate location
    		//   and reduce Alaska to a reasonable size.
    		if (!useMapbox) {
	    		geoJSON = mapUtilities.reducePart(geoJSON, ALASKA, 0.4);	// 1. resize
	    		geoJSON = mapUtilities.movePart(geoJSON, ALASKA, 50, -30); 
	    		geoJSON = mapUtilities.movePart(geoJSON, HAWAII, 58, 2);  // moved up to fit map
	    		geoJSON = mapUtilities.movePart(geoJSON, PUERTO_RICO,-5, 4);  // moved down to fit map
	    		geoJSON = mapUtilities.movePart(geoJSON, GUAM,-232, 9);  // moved down to fit map
    		}
    	}
		return geoJSON;
	}
	
	/**
	 * Are there other US Territories which, on the whole, we have considered to be
	 * part of the US country?
	 * @param name
	 * @return
	 */
	public boolean isUSTerritory(String name) {
		String[][] additionalUSTerritories = 
				{{"Puerto Rico", "US-PR", "PR", "P.R."},
				 {"Guam", "US-GU", "GU"},
				 {"American Samoa", "US-AS", "AS"},
				 {"United States Virgin Islands", "U.S. Virgin Islands", "Virgin Islands", "US-VI", "VI"},
				 {"Federated States of Micronesia", "FM"},
				 {"Marshall Islands", "MH"},
				 {"Northern Mariana Islands", "MP"},
				 {"Palau", "PW"},
				 {"Armed Forces Europe", "AE"},
				 {"Armed Forces Pacific", "AP"},
				 {"Armed Forces Americas", "AA"}};
		for (int i=0; i<additionalUSTerritories.length; i++) {
			String[] territory = additionalUSTerritories[i];
			// The match ignores case and accepts the full name or any listed code.
			if (name.toLowerCase().equals(territory[0].toLowerCase())) {
				return true;
			}
			for (int j=1; j<territory.length; j++) {		
				if (name.toLowerCase().equals(territory[j].toLowerCase())) {
					return true;
			    }
			}
		}
		return false;
	}

/**
 * The match ignores case, and any entry in a row matches. These names are treated as places that
 * are not countries.
 */
public boolean isNonCountry(String name) {
	String[][] nonCountries = 
		{{"England"},
		 {"Scotland"},
		 {"Wales"},
		 {"Northern Ireland"},
		 {"Taiwan", "TW", "TWN", "Chinese Taipei"},
		 {"Macao", "MO", "Macao", "MAC"},
		 {"Hong Kong", "HK", "HKG", "H.K."},
		 {"French Guyana"},
		 {"Tahiti"},
		 {"Guadeloupe"},
		 {"Palestine"},
		 {"Micronesia"},
		 {"Martinique"}};
		 
			for (int i=0; i<nonCountries.length; i++) {
				String[] territory = nonCountries[i];
				if (name.toLowerCase().equals(territory[0].toLowerCase())) {
					return true;
				}
				for (int j=1; j<territory.length; j++) {		
					if (name.toLowerCase().equals(territory[j].toLowerCase())) {
						return true;
				    }
				}
			}
			return false;
	}
	
	/**
	 * Given a name find the US State ID
	 * @param name - name of the US State
	 * @return the state id, or -1 if not a US state
	 */
	public Integer getUSStateId(String name) {
		// Only provinces directly under the United States, or one level below it, count. The first
		// such id is returned.
		Integer usId = getLocationIds(UNITED_STATES_OF_AMERICA).get(0);
		List<Integer> locIds  = getLocationIds(new SMLocation(name), Type.PROVINCE);
		for (Integer locId : locIds ) {
			if (isGrandParent(usId, locId) || isParent(usId, locId)) {
				return locId;
			}
		}
		return -1;
	}
	
	/**
	 * Given a List if the elements are in the US or are US States
	 * return an MapIDs and ambiguous names.
	 * @param iLocations - list of input location
	 * @return a JSONobject with ids and ambiguous names
	 * TODO ambiguities
	 */
	public JSONObject containsUSStatesAndTerritoriesOnly(Set<ISMLocation> iLocations) {
		JSONObject result = new JSONObject();
  		boolean hasUSStates = false;
  		boolean hasUSTerritories = false;
		for (ISMLocation iLocation : iLocations) {
			String name = iLocation.getName();
			// state is only US State?  easy to check cheap
			Integer id = getUSStateId(name);
			if (id != -1) {
				hasUSStates = true;
				// Only ambiguous state names get an id in the result. Every territory gets one.
				if (ambiguityHandler.isAmbiguous(name)) {
					result.put(name,id);
				}
			}
			else if (isUSTerritory(name)) {
				hasUSTerritories = true;
				List<Integer> locIds = getLocationIds(iLocation);
				if (locIds == null) {
					// 999999 is recorded for a territory name with no id in the table.
					result.put(name, 999999);
				}
				else {
					result.put(name, locIds.get(0));
				}
			}
			else {  // this should surely be a country
				// Any known name that is neither a state nor a territory disqualifies the set.
				// Names not in the table are ignored.
				List<Integer> locIds = getLocationIds(iLocation);
				if (locIds != null && locIds.size() > 0) {  // in locationTable
					return null;
				}
			}
		}
		if (hasUSStates && hasUSTerritories) {
			return result;
		}
		else return null;  // triggers more extensive search
	}

	public JSONObject containsExtendedCountries(Set<ISMLocation> iLocations) {
		JSONObject result = new JSONObject(); //TODO candidates for resolved IDs
  		boolean hasCountries = false;
  		boolean hasNonCountries = false;
		for (ISMLocation iLocation: iLocations) {
			String name = iLocation.getName();
			List<Integer> ids = getLocationIds(iLocation, Type.COUNTRY);
			if (!ids.isEmpty()) {
				hasCountries = true;
				if (ambiguityHandler.isAmbiguous(name)) {
					result.put(name,ids.get(0));
				}
			}
			else if (isNonCountry(name)) {
				hasNonCountries = true;
				if (ambiguityHandler.isAmbiguous(name)) {
					ids = getLocationIds(name);
					result.put(name, ids.get(0));
				}
			}
			else return null;	
		}
		if (hasCountries && hasNonCountries) {
			return result;
		}
		else return null;  // triggers more extensive search
	}


	private void addUSState (JSONObject geoJSON, LocationEntry movedEntry, LocationEntry newParentEntry) {
		List<Integer> locIds = getLocationIds(movedEntry.getName());
		Integer countryId = locIds.get(0);
		LocationEntry countryEntry = getLocation(countryId);
	    String geoJSONStr = countryEntry.getGeoJSON();
	    JSONObject countryGeoJSON = null;
		try {
			countryGeoJSON = (JSONObject) JSON.parse(geoJSONStr);
		}  catch (Exception e)  { 
			return;
		}
        JSONArray countryFeatures = (JSONArray) countryGeoJSON.get("features");
        // Only the first feature of the territory's map is added. Its ADMIN property marks it as
        // part of the United States.
        JSONObject movedFeature = (JSONObject) countryFeatures.get(0);  //TODO get the whole list
        if (movedFeature == null) return;
        JSONObject propObj = (JSONObject) movedFeature.get("properties");
        propObj.put("ADMIN", "United States of America");
        JSONArray features = (JSONArray) geoJSON.get("features");
        features.add(movedFeature);  
	}


	/******************************************************************************************
	 *             UTILITIES
	 ******************************************************************************************/
	/**
	 * On subregion, continent or world maps replace the country of any given
	 * province by the country's own map
	 * @param geoJSON map to complete
	 * @param ancestor map entry
	 * @param locIds location ids on the map
	 * @return the completed map
	 */
	private JSONObject resolveHierarchy(JSONObject geoJSON, LocationEntry ancestor, List<Integer>locIds) throws IOException {
		// Only subregion, continent and world maps are expanded. Smaller maps already show
		// provinces.
		if (ancestor.getType() == Type.SUBREGION ||
				ancestor.getType() == Type.CONTINENT ||
				ancestor.getType() == Type.WORLD) {
		// need to run through the whole lot and add all of the parents
			Set<Integer> provincesMapIds = new HashSet<Integer>();
		    for (Integer locId : locIds) {
		    	LocationEntry element = locationTable.get(locId);
		    	if (element == null) {
		    		System.out.println();
		    	}
		    	//To weed out regions or cities
		    	if (element.getType() == Type.PROVINCE) {
		    		Integer parentId = element.getFirstParentId();
		    		element = locationTable.get(parentId);
		    		// From a province the walk follows first parents until a COUNTRY is reached.
		    		while ((element.getType() != Type.COUNTRY)) {
		    			parentId = element.getFirstParentId();
		    			element = locationTable.get(parentId);
		    		}
		    		// A country that is itself requested keeps its single outline. Otherwise its
		    		// outline is replaced by its own province-level map so the province can be
		    		// shown.
		    		if (!locIds.contains(parentId)) {
		    			provincesMapIds.add(parentId);
		    		}
		    	}
		    }
		    if (provincesMapIds.size() > 0) {
			    for (Integer locId : provincesMapIds) {
			    	LocationEntry element = locationTable.get(locId);
			    	// remove this sub-element from the parent map
			    	JSONArray features = (JSONArray) geoJSON.get("features");
					JSONArray newFeatures = new JSONArray();
			    	for (int i=0; i<features.size(); i++) {
			    		JSONObject feature = (JSONObject) features.get(i);
			    		JSONObject properties = (JSONObject) feature.get("properties");
			    		// Features are removed by matching the country's table name against the
			    		// feature name.
			    		if (!properties.get("name").equals(element.getName())) {
			    			newFeatures.add(feature);
			    		}
			    	}
			    	geoJSON.put("features", newFeatures);
	    			String provinceGeoJSONString = element.getGeoJSON();
	    			JSONObject provinceGeoJSON = JSONObject.parse(provinceGeoJSONString);
	    			geoJSON =  addGeoJSON (geoJSON, provinceGeoJSON);
			    }
		    }
		}
	    return geoJSON;
	}

	/**
	 * Does name1 equal name or if not does it equal one of this entry's aliases
	 * @param name1 name to check 
	 * @param entry - useful in working on a list
	 * @return true if name and alias fit
	 */
	public boolean equalsNameOrAlias(String name1, LocationEntry entry) {
		// Both sides are compared after normalization, so case and special characters do not
		// matter.
		return equalsNormalized(name1, entry.getName()) 
					|| containsNormalized(entry.getAliases(), name1);
	}
	
	
	/**
	 * Get back the GeoJSON either directly or if an aggregating
	 * node compute it on the fly. The tree then starts to be useful.
	 * <br>4 states possibilities :
	 * <br>1. The children's geoJSON has been computed & stored (reasonable)
	 * <br>2. child's geoJSON set to parent ie. this node (family photo)
	 * <br>3. GeoJSON is parent geoJSON plus region list ie. this node (family photo)
	 * <br>4. children's geoJSON to be built off ChildrenId list (expensive)
	 * GeoJSON
	 * @param locationEntry
	 * @return the normalised GeoJSON or null
	 */
	private String getGeoJSON(LocationEntry locationEntry) {  
		String geoJSONString = locationEntry.getGeoJSON();
		// need to do geoJSON lookup
		if (geoJSONString.equals("children")) {  // merged - not drawn or held
			JSONObject geoJSON = new JSONObject();
			List<Integer> children = locationEntry.getChildren();
			for (int i=0; i<children.size(); i++) {
				LocationEntry child = locationTable.get(children.get(i));
				try {
					geoJSON = addGeoJSON(geoJSON,  JSONObject.parse(getGeoJSON(child)));
				} catch (IOException e) {
					return null;
				}
				
			}
			geoJSONString = geoJSON.toString();
		}
		// parent family photo - need to do geoJSON lookup
		else {
			// GROUP is tested before the "parent" marker. A group always draws its parent's map
			// cut down to the features whose region is one of its children's names.
			if (locationEntry.getType() == Type.GROUP) {
				Integer parentLoc = locationEntry.getFirstParentId();
				String parentMap = getGeoJSON(locationTable.get(parentLoc));
				List<Integer> children = locationEntry.getChildren();
				List<String> mapElem = new ArrayList<String>();
				for (Integer c : children) {
					mapElem.add(getLocation(c).getName());
				}
				return getReducedMap(parentMap,mapElem);
			}
			// this case is the equivalent of an alias
			else if (geoJSONString.equals("parent")) {
					Integer parentLoc = locationEntry.getFirstParentId();
					String parentMap = getGeoJSON(locationTable.get(parentLoc));
					List<String> mapElem = new ArrayList<String>();
					mapElem.add(locationEntry.getName());
					return getReducedMap(parentMap,mapElem);
			}
		}
		return geoJSONString;
	}
	
	/**
	 * Given a geoJSON and a (smaller list to extract)
	 * @param parentMap - geoJSON (parent (hopefully) of mapElem list)
	 * @param mapElem - list of map Elements to form new map (from parentMap)
	 * @return the geoJSON generated
	 */
	private String getReducedMap(String parentMap, List<String> mapElem) {
		JSONObject geoJSON = null;
		try {
			geoJSON = JSONObject.parse(parentMap);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
   	 	JSONArray features = (JSONArray) geoJSON.get("features");
		JSONArray newFeatures = new JSONArray();
		geoJSON.put("features", newFeatures);
   	 	for (int i=0; i<features.size(); i++) {
   	 		JSONObject feature = (JSONObject) features.get(i);
   	 		JSONObject prop = (JSONObject) feature.get("properties");
   	 		String sName = (String) prop.get("region");
   	 		// Features without a "region" property are always dropped. Other top-level members of
   	 		// the parent map are kept.
   	 		if (sName != null) {
   	 			if (containsNormalized(mapElem, sName)) {
   	 				newFeatures.add(feature);
   	 				geoJSON.put("features", newFeatures);
   	 			}
   	 		} 
   	 	}
   	 	return geoJSON.toString();
	}
	
	/**
	 * Add the contents of geoJson2 to the "existing" geoJson1
	 * @param geoJson1
	 * @param geoJson2
	 * @return
	 */
	private JSONObject addGeoJSON (JSONObject geoJson1, JSONObject geoJson2) {
		// An empty first object yields the second, so callers can start from a new JSONObject.
		// Otherwise features are appended to geoJson1 in place.
		if (geoJson1.isEmpty()) return geoJson2;
		JSONArray featuresObjArr = (JSONArray) geoJson1.get("features");
    	JSONArray featuresObjArr1 = (JSONArray) geoJson2.get("features");
    	if (featuresObjArr1 == null) System.out.println("NULL featuresObjArr1");
    	featuresObjArr.addAll(featuresObjArr1);
    	return geoJson1;
	}
		
	/**
	 * Given two paths from the root find the last (i.e. "smallest") common ancestor. 
	 * Paths populated from root down - e.g. [WORLD, common_ancestor,...]
	 * Always WORLD in position 0
	 * @param path1
	 * @param path2
	 * @return path down to smallest common ancestor 
	 */
	private List<Integer> getCommonPath(List<Integer> path1, List<Integer> path2) {
		int count = path1.size();
		if (path2.size() < count) {
			count = path2.size();
		}
		List<Integer> commonPath = new ArrayList<Integer>();
		// Both paths are assumed to start at the same root, so element 0 is kept without
		// comparing. Example: [1,5,9,12] and [1,5,20] give [1,5].
		commonPath.add(path1.get(0));
		for (int i=1; i<count; i++) {
			Integer p1 = path1.get(i);
			Integer p2 = path2.get(i);
			if (!p1.equals(p2))  {
				break;
			}
			commonPath.add(path1.get(i));
		}
		return commonPath;
	}

	/**
	 * At this level we just compute the path
	 * @param locationId
	 * @return
	 */
	public List<Integer> getPathToRoot(Integer locationId, 
			List<DisputedTerritories> dTerritories) {
		// The disputed-territory rule replaces only the first step above the location. Above that
		// step the walk always follows first parents. Example: location 42 whose first parent is
		// 7, where 7's parent is root 1, gives [1, 7, 42].
		Integer parentId = getParentIdWithDisputedTerritories(locationId, dTerritories);
		LocationEntry node = null;
		List<Integer> path = new ArrayList<Integer>();
		if (parentId == null) {
			LocationEntry entry = getLocation(locationId);
			if (entry == null) return path;
			parentId = entry.getFirstParentId(); // position 0
		}
		if (parentId == null) return path;
		node = locationTable.get(parentId);
		if (node == null) return path;
		Stack<Integer> stack = new Stack<Integer>();
		stack.push(parentId);
		Integer parent;
		// follow the first parent up to the root
		while (node.getParents().size() > 0) {
			parent = node.getFirstParentId();
			stack.push(parent);
			node = locationTable.get(parent);
		}
		while (!stack.isEmpty()) {
			path.add(stack.pop());
		}
		// The location itself always ends the path. Two paths for the same id therefore agree in
		// full, and the last element of a shared path can be one of the given ids.
		path.add(locationId);
		return path;
	}
	
	
	/******************************************************************************************
	 *                               CURATING 
	 ******************************************************************************************/

	/******************************************************************************************
	 *                                 CRUD
	 ******************************************************************************************/
	
	/**
	 * For a given inputLocation String add the alias to the location table
	 * 	inputLocation = name or name/parentname
	 *  
	 * @param inputLocation
	 * @param alias
	 * @return errors, empty if the alias was added
	 */
	public JSONObject addAlias(String inputLocation, String alias) {
		JSONObject result = new JSONObject();
		if (inputLocation == null || inputLocation.isEmpty()) {
			result.put("null or empty name", inputLocation);
			return result;
		}
		List<Integer> locIds = null;
		// "name/parent" restricts the name to locations under that ancestor. Anything after a
		// second '/' is ignored.
		String[] parts= inputLocation.split("/");
		if (parts.length==1) {
			// no disambiguation - presumably only 1 location will result
			locIds = getLocationIds(parts[0]);
		}
		else {
			String name = parts[0];
			List<ISMLocation> ancestors = new ArrayList<ISMLocation>();
			String ancestor = parts[1];
			ancestors.add(new SMLocation(ancestor));
			ISMLocation iSMLocation = new SMLocation(name,ancestors);
			locIds = getLocationIds(iSMLocation);
		}
		// The result maps an error message to the input. An empty result means the alias was
		// stored on the entry and passed to the table handler.
		if (locIds == null || locIds.size()==0) {
			result.put("name not found", inputLocation);
		}
		else if (locIds.size() > 1) {
			result.put("ambiguous name", inputLocation);	
		}
		else {
			int locId = locIds.get(0);
			LocationEntry entry = locationTable.get(locId);
			entry.addAlias(alias);
			locationTableHandler.addToLocationTable(locId, entry);
		}
		return result;
	}
	
	
	
	/**************************************************************************
	 *  
	 *    Normalize
	 * 
	 *    Utilities for normalizing Strings used in indexing and searches 
	 * 
	 *************************************************************************/
	
	/**
	 * compare two Strings in a normalised way i.e. absorbing case
	 * @param name
	 * @param name2
	 * @return
	 */
	private boolean equalsNormalized(String name, String name2) {
		return locationTableHandler.equalsNormalized(name, name2);
	}
		
	/**
	 * Normalize String to no case and no special characters
	 * @param name
	 * @return
	 */
	public String normalize(String name) {
		return locationTableHandler.normalize(name);
	}
	
	/**
	 * Strip diacritical marks from characters
	 * e.g. Ö -> O
	 * @param inputName
	 * @return
	 */
	public String replaceSpecialChars(String inputName) {
		// NFD splits accented letters into base plus combining mark, which is then removed.
		// Example: "São Tomé" becomes "Sao Tome".
		String newName = Normalizer.normalize(inputName, Normalizer.Form.NFD);
		newName = newName.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return newName;
	}
	
	/**
	 * Is normalized location contained in list of normalized locations
	 * @param names
	 * @param name
	 * @return
	 */
	private boolean containsNormalized(List<String> names, String name) {
		String normalizedName = normalize(name);
		for (String nameInList : names) {
			String normalizedNameInList = normalize(nameInList);
			if (normalizedNameInList.equals(normalizedName)) return true;
		}
		return false;
	}
	
public LocationEntry getParentOfType(LocationEntry entry, Type requestedType) {
	LocationEntry parent = null;
	Integer parentId = -1;
	Type type = null;
	// The starting entry is never returned. Reaching the world before a parent of the wanted type
	// gives null.
	while (true) {
		parentId = entry.getFirstParentId();
		parent= getLocation(parentId);
		type = parent.getType();
		if (type == Type.WORLD) return null;
		entry = parent;
		if (type == requestedType) break;
	}
	return parent;
	}

/**
 * Returns an id only when exactly one candidate has a first parent with this exact name, and null
 * otherwise.
 */
public Integer getLocationId(String locationName, String parentName) {
	List<Integer> locIds = getLocationIds(locationName);
	if (locIds != null) {
		List<Integer> idsWithParent = new ArrayList<Integer>();
		for (int i=0; i<locIds.size(); i++) {
			Integer locId = locIds.get(i);
			LocationEntry entry = getLocation(locId);
			Integer pid = entry.getFirstParentId();
			LocationEntry parentEntry = getLocation(pid);
			if (parentEntry.getName().equals(parentName)) {
				idsWithParent.add(locId);
			}
		}
		if (idsWithParent.size() == 1) {
			return idsWithParent.get(0);
		} else if (idsWithParent.size() > 1) {
			// TODO this condition suggests there are 2 Uclewewhams - I do not know how to disambiguate
			System.out.println("not unique "+parentName+"="+idsWithParent);
		}
	}
	return null;
	}

public List<Integer> getLocationIds(ISMLocation iLocation) {
	List<Integer> result = new ArrayList<Integer>();
	List<Integer>locIdsForName = getLocationIds(iLocation.getName());
	if (locIdsForName == null) return null;
	// A single candidate is returned without checking the parent name.
	if (locIdsForName.size() == 1) return locIdsForName;
	String ancestorName = iLocation.getParentName();
	if (ancestorName == null) return locIdsForName;
	List<Integer>locIdsForAncestor = getLocationIds(ancestorName);
	if (locIdsForAncestor == null) return locIdsForName;
	for (Integer idName : locIdsForName) {
		for (Integer idAncestor : locIdsForAncestor) {
			if (isAncestor(idAncestor,idName, null)) {   
				result.add(idName);
			}
		}
	}
	// When no candidate lies under the named ancestor, all candidates are returned unfiltered.
	if (result.isEmpty()) {
		return locIdsForName; ///// TODO could resolve ambiguities 
	} else {
		return result;
	}
}

/**
 * @param locationName
 * @param parentName
 * @param type
 * @return
 */
private Integer getLocationId(String locationName, String parentName, Type type) {
	// Cities are always skipped. The first candidate whose first parent has this exact name wins.
	List<Integer> locIds = getLocationIds(locationName);
	for (int i=0; i<locIds.size(); i++) {
		LocationEntry entry = getLocation(locIds.get(i));
		if (type != null && entry.getType() != type) 
			continue;
		if (entry.getType() == Type.CITY)
			continue;
		LocationEntry parentEntry = getLocation(entry.getFirstParentId());
		if (parentName.equals(parentEntry.getName())) {
			return locIds.get(i);
		}
	}
	return null;
}

public boolean isGenericRegion(List<ISMLocation> locations) {
	if (locations == null || locations.isEmpty()) return false;
	String[] genericRegions = 
		{"north", "south", "east", "west", "central", 
		 "north east", "north west", "south east", "south west",
		 "northeast", "northwest", "southeast", "southwest",
		 "eastern", "northern", "western", "southern", 
			};
	int threshold = 80;
	List<String>list = Arrays.asList(genericRegions);
	int found = 0;
	for (ISMLocation loc : locations) {
		if (list.contains(loc.getName().toLowerCase())) {
			found++;
		}
	}
	// At least 80% of the names must be generic, using integer division. Example: 4 of 5 gives 80
	// and passes, and 3 of 4 gives 75 and fails.
	if ((found * 100) / locations.size() >= threshold) {
		return true;
	}
	return false;
}

/**
 * @param locId - id of location to check
 * @return true if a city//group//province
 */
public boolean isInACountry(Integer locId) {
	Type type = getLocation(locId).getType();
	// True for anything below country level.
	if (type == Type.WORLD || type == Type.CONTINENT || type == Type.SUBREGION || type == Type.COUNTRY) {
		return false;
	} else {
		return true;
	}
}

public List<Integer> getLocationIdsWithAncestor(String name, String ancestor) {
	List<Integer> ids = new ArrayList<Integer>();
	List<Integer>ancestorIds = getLocationIds(ancestor);
	List<Integer> nameIds= getLocationIds(name);
	if (ancestorIds == null || ancestorIds.size() == 0 || nameIds == null) return null;
	if (nameIds.size() == 0) return null;
	for (int i=0; i<ancestorIds.size(); i++){
		for (int j=0; j<nameIds.size(); j++) {
			if (this.isAncestor(ancestorIds.get(i), nameIds.get(j), null)) {
				Integer id = nameIds.get(j);
				// The same id is listed once even when it lies under several ancestor candidates.
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
		}
	}
	return ids;
}

	/*******************************************************************************
	 *   CUSTOMER ALIASES           
	 *******************************************************************************/
	
	public void addCustomerAliases() {
		// Each line reads "name,alias,alias...", where the name may take the "name/parent" form.
		// Lines starting with "//" and blank lines are skipped, and each alias is trimmed.
		InputStream inputStream = LocationIndexer.class.getResourceAsStream(CUSTOMER_ALIASES_RESOURCE);
		String fileContent = locationTableHandler.readFile(inputStream);
		if (fileContent == null) {
			return;
		}
		String[] lines = fileContent.split("\n");
		String line = "";
		for (int i=0; i<lines.length; i++) {
			line = lines[i].trim();
			// ignore comments and empty lines
			if (line.startsWith("//") || line.isEmpty()) continue;
			String[] names = line.split(",");
			// a name followed by at least one alias
			if (names.length >= 2) {
				String name = names[0];
				String alias = "";
				for (int j=1; j<names.length; j++){
					alias = names[j];
					addAlias(name,alias.trim());
				}
			}
		}
	}
public void setUseMapbox(boolean value) {
	useMapbox = value;
}
}

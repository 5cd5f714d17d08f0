/*
 * Collects the outcome of a location query and turns it into a map response. Callers fill in
 * unmatched and ambiguous names, unique ids with their names, and `locationMap`. Then
 * `resolveGeoJSON` asks the shared `LocationIndexer` for GeoJSON, `updateStatus` derives the
 * status from that GeoJSON and the name sets, and `convertToJSON` serializes everything. The
 * projection is cached the first time `getProjection` runs, so `mapName` has to be set before
 * then. `boundingRegion` can also force Mercator.
 */
package com.ibm.athena.smartermaps;

import com.ibm.athena.smartermaps.model.LocationEntry;
import com.ibm.athena.smartermaps.model.LocationIndexer;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Result of query 
 * */
public class SmarterMapsResult {
	
	/**
	 * Values sent as "projection"; `getProjection` picks one from `mapName`, and `getRotation`
	 * gives a rotation only for Mercator or stereographic.
	 */
	private static final String PROJECTION_MERCATOR      = "mercator";
	private static final String PROJECTION_STEREOGRAPHIC = "stereographic";
	private static final String PROJECTION_SIMPLE        = "simple";
	
	private Set<String>                 unmatchedNames   = new HashSet<String>(); // any location strings we didn't find a match for
	private Set<String>                 ambiguousNames   = new HashSet<String>(); // any location strings we found a repository match for, but there are more than one possible choices for that location string

	
	//The unique locations specified by unambiguous location strings in the query
	private Map<Integer, String>  uniqueLocations   = new HashMap<Integer, String>();  //any location ID's that were found, NOT including ambiguous names
	/**
	 * Its size picks the path in `resolveGeoJSON`: exactly one entry means a direct match,
	 * anything else goes through the smallest-map search. Adding an equal key replaces its id.
	 */
	private Map<ISMLocation, Integer> locationMap   = new HashMap<ISMLocation, Integer>();   //the location objects and their ID's
	private SmarterMaps.Status    status            = SmarterMaps.Status.UNKNOWN;
	/**
	 * When non-empty, `convertToJSON` emits only status and this message.
	 */
	private String                failureMessage    = "";
	private String                ambiguityMessage  = "";
    private String                warningMessage    = "";
	/**
	 * Starts empty, and `updateStatus` treats an empty or null object as failure.
	 */
	private JSONObject            geoJSON           = new JSONObject();
    private String                mapName           = "";
    private String                projection        = "";
    
	
	private LocationIndexer       indexer      = LocationIndexer.getInstance();
	
	/* Convert to JSON */
	public JSONObject convertToJSON() {
		// A failure message cuts the output short: only "status" and "failureMessage" are
		// returned, with no names, GeoJSON or projection.
		JSONObject output = new JSONObject();
		
		output.put("status", status.getName());
		if (failureMessage.length() > 0) {
			output.put("failureMessage", failureMessage);
			return output;
		}
		
		JSONArray unmatchedNameArray = new JSONArray();
		unmatchedNameArray.addAll(getUnmatchedNames());
		if (unmatchedNameArray.size() > 0)
			output.put("unmatched", unmatchedNameArray);

		JSONArray ambiguousNameArray = new JSONArray();
		ambiguousNameArray.addAll(getAmbiguousNames());
		if (ambiguousNameArray.size() > 0) {
			output.put("ambiguous", ambiguousNameArray);
			if (!ambiguityMessage.isEmpty())
				output.put("ambiguityMessage", ambiguityMessage);			
		}
		
		if (!warningMessage.isEmpty())
			output.put("warningMessage", warningMessage);
		

		output.put("geojson", getGeoJSON());
		output.put("mapName", getMapName());
		output.put("projection", getProjection());
		
		// Null unless the projection is Mercator with map "Russia", or stereographic. When it is
		// null, the key is left out.
		JSONArray rotation = getRotation();
		if (rotation != null)
			output.put("rotation", rotation);
		
		return output;
	}

	public void addUnmatchedName(String unMatchedName) {
		unmatchedNames.add(unMatchedName);
	}

    public void addUniqueLocation(Integer id, String name) {
        uniqueLocations.put(id, name);
    }
    
    /**
     * Ids below 1 are ignored. Otherwise the name comes from the indexer entry, so the id must
     * exist there. A null id throws `NullPointerException` when it is unboxed for the comparison.
     */
    public void addUniqueLocationID(Integer id) {
        
        if (id<1)
            return ;
        
        String name = indexer.getLocation(id).getName();
        addUniqueLocation(id, name);
        
        return ;
    }
	
	public void addAmbiguousNames(String ambiguousName) {
		ambiguousNames.add(ambiguousName);
	}
	
	public void setStatus(SmarterMaps.Status status) {
		this.status = status;
	}
	
	public void setGeoJSON(JSONObject geoJSON) {
		this.geoJSON = geoJSON;
	}

	
	/**
	 * Three outcomes follow. An "errors" entry in the GeoJSON gives FAILURE with that text.
	 * Otherwise a WARNING set earlier is kept, and the status is SUCCESS only when both name sets
	 * are empty; for example, one unmatched name gives WARNING. Null or empty GeoJSON gives
	 * FAILURE with a fixed message.
	 */
	public void updateStatus() {
		if (geoJSON != null && !geoJSON.isEmpty()) {
			if (geoJSON.get("errors") != null) { //if query returned error then mark the status as failure.
				this.setStatus(SmarterMaps.Status.FAILURE);
				this.setFailureMessage((String)geoJSON.get("errors"));
			} else {
			    // The warning status is already set and we don't need to reset it
				if (status == SmarterMaps.Status.WARNING)
		            return;
				if (this.getUnmatchedNames().isEmpty() && this.getAmbiguousNames().isEmpty())
					this.setStatus(SmarterMaps.Status.SUCCESS);
				else
					this.setStatus(SmarterMaps.Status.WARNING);
			}
		}
		else {
			this.setStatus(SmarterMaps.Status.FAILURE);
			this.setFailureMessage("The map cannot be generated");
		}
	}
	
	
	public void resolveGeoJSON(List<LocationIndexer.DisputedTerritories> dTerritories, boolean boundingRegion) {
		// Both lists are fresh copies, so the additions below do not change `uniqueLocations`. The
		// names list holds unique names followed by the ambiguous ones.
		List<Integer> locIds = this.getUniqueLocationIds();
		List<String> locationNames = this.getUniqueNames();
		locationNames.addAll(this.getAmbiguousNames());
		List<ISMLocation> iLocations = new ArrayList<ISMLocation>();

		if (locationMap.size() == 1) {
			
			// With no unique ids, `locationNames` holds only ambiguous names, so the error message
			// names the first of them in set order.
			if (locIds.isEmpty()) {   //locationMap.size()==1 and no unique ids, means ambiguous.
				geoJSON.put("status", SmarterMaps.Status.FAILURE.getName());
				geoJSON.put("errors", locationNames.get(0) + " is ambiguous");
				return ;
			}
			
			// The first unique id in `HashMap` key order is used.
			int locId = (int) locIds.toArray()[0];
			// Id 1 is the World entry in the original comment. It goes straight to the
			// smallest-map search and leaves `mapName` unchanged.
			if (locId == 1) {   //it is World. Ask for all counties and/or regions
				geoJSON = indexer.getSmallestGeoJSON(locationMap, dTerritories, boundingRegion);		
			} else {
				LocationEntry entry = indexer.getLocation(locId);
				// The first parent is taken. If it has at least two children, one sibling is added
				// to `locationMap` so the search must pick a map covering both. Example: children
				// [7, 12] with `locId` 7 gives sibling 12; with `locId` 12 it gives sibling 7.
				int parentId = entry.getFirstParentId();
				LocationEntry parentEntry = indexer.getLocation(parentId);
				List<Integer> childrenIds = parentEntry.getChildren();
				if (childrenIds.size() > 1) {  //add a sibling so that the parent map gets chosen
					int siblingId = childrenIds.get(0);      //get the first child
					if (siblingId == locId)
						siblingId = childrenIds.get(1);  //get the second child
					locIds.add(siblingId);
					String siblingName = indexer.getLocation(siblingId).getName();
					locationNames.add(siblingName);
					iLocations.add(new SMLocation(siblingName));
					locationMap.put(new SMLocation(siblingName), siblingId);
					geoJSON = indexer.getSmallestGeoJSON(locationMap, dTerritories, boundingRegion);
				} else if (parentEntry.getGeoJSON().equals("children"))
	                geoJSON = indexer.getSmallestGeoJSON(locationMap, dTerritories, boundingRegion);
				else if (parentEntry.getGeoJSON().equals("parent"))
	                geoJSON = indexer.getSmallestGeoJSON(locationMap, dTerritories, boundingRegion);
				else {
				    // Any other value of the parent's geoJSON field is GeoJSON text. mapName is
				    // added so it can be read below, and ids as the other branches give it. If
				    // parsing fails, geoJSON keeps its previous value.
				    try {
	                    geoJSON = (JSONObject) JSON.parse(parentEntry.getGeoJSON());
	                    geoJSON.put("mapName", parentEntry.getName());
	                    JSONArray ids = new JSONArray();
	                    ids.add(locId);
	                    geoJSON.put("ids", ids);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
				}
				// Read after any of the three parent branches, since `mapName` is removed from the
				// GeoJSON at the end of this method.
				mapName = (String)geoJSON.get("mapName");
			}
		}
		else {  //locationMap.size() > 1, which implies the request was put thru fuzzy search, and there are no exact matches								
			// A single call picks the smallest map that covers every entry. Null, empty or error
			// results return early, which skips the key removal and the projection setting below.
			geoJSON = indexer.getSmallestGeoJSON(locationMap, dTerritories, boundingRegion);
			
			if (geoJSON == null || geoJSON.isEmpty() || geoJSON.get("errors") != null)
				return;
			
			// `mapId` decides whether regions get merged. The "ids" array holds the location ids
			// the map covers, copied into a list for `replaceRegions`.
			Integer    mapId    = (Integer)geoJSON.get("mapId");
			mapName             = (String)geoJSON.get("mapName");
			JSONArray locIdsUpdated = (JSONArray)geoJSON.get("ids");
	        List<Integer> locIdList = new ArrayList<Integer>();
	        for (int i=0; i<locIdsUpdated.size(); i++) {
	            Integer locId = (Integer)locIdsUpdated.get(i);
	            locIdList.add(locId);
	        }
			
			if (indexer.getLocation(mapId).getType() == LocationEntry.Type.COUNTRY) {
				geoJSON = replaceRegions(locIdList, locationNames, mapId);
			}
			// The output "ids" are all `locationMap` values, replacing whatever list the indexer
			// returned.
			JSONArray resultingIds = new JSONArray();
			for (Integer id : locationMap.values())
			    resultingIds.add(id);
			geoJSON.put("ids", resultingIds);
		}
		
		// These keys have already been read, so they are stripped from the GeoJSON the client
		// receives.
		geoJSON.remove("mapName");
		geoJSON.remove("mapId");
		
		// Otherwise the projection is left for `getProjection` to derive from `mapName` later.
		if (boundingRegion)
		    setProjection(PROJECTION_MERCATOR);
		
    }

	// Country maps do not include region features but users may ask for each
	// Generate region features out of specified countries
	private JSONObject replaceRegions(List<Integer> locIds, List<String> locationNames, Integer mapId) {
		
		// The result keeps only "type", "features" and, if present, "counties". Other top-level
		// keys of the source GeoJSON are dropped, and "ids" is put back by the caller.
		JSONObject newGeoJson = new JSONObject();
		newGeoJson.put("type", "FeatureCollection");
		JSONArray newFeatures = new JSONArray();
		newGeoJson.put("features", newFeatures);
		Map<String, JSONObject> mapOfRegionFeatures = new HashMap<String, JSONObject>();
		// One empty MultiPolygon feature is built for each REGION id, named by the first
		// `locationMap` key whose value is that id. Two ids with the same name share one map slot,
		// and the later one wins.
		for (Integer locId : locIds) {
			LocationEntry entry = indexer.getLocation(locId);
			if (entry.getType() != LocationEntry.Type.REGION)
				continue;
			String name = null;
			for (Map.Entry<ISMLocation,Integer> locMapEntry : locationMap.entrySet()) {
				if (locMapEntry.getValue().equals(locId)) {
					name =  locMapEntry.getKey().getName();
					break;
				}
			}
			
			JSONObject regionFeature = new JSONObject();
			JSONObject regionProperties = new JSONObject();
			JSONObject regionGeometry = new JSONObject();
			regionProperties.put("name", name);
			regionGeometry.put("type", "MultiPolygon");
			regionGeometry.put("coordinates", new JSONArray());
			regionFeature.put("type", "Feature");
			regionFeature.put("properties", regionProperties);
			regionFeature.put("geometry", regionGeometry);
			mapOfRegionFeatures.put(name, regionFeature);
		}
		JSONArray featuresObjArr = (JSONArray) geoJSON.get("features");
		// Each source feature whose "region" property is a requested name with a pre-built feature
		// is absorbed into that feature. Others are copied unchanged. Example: a Polygon and a
		// two-polygon MultiPolygon in region X give X three polygons.
		for (int i=0; i<featuresObjArr.size(); i++) {
			JSONObject featureObj = (JSONObject)featuresObjArr.get(i);
			JSONObject propObj = (JSONObject)featureObj.get("properties");
			String regionName = (String)propObj.get("region");
			if (!locationNames.contains(regionName)) {
				newFeatures.add(featureObj);
				continue;
			}
			JSONObject existingRegionFeature = mapOfRegionFeatures.get(regionName);
			// No region feature was pre-created for this region: keep the feature as it is
			if (existingRegionFeature == null) {
			    newFeatures.add(featureObj);
			    continue;
			}

		   JSONObject geom = (JSONObject) existingRegionFeature.get("geometry");
		   JSONArray regionCoordinates = (JSONArray) geom.get("coordinates");
			JSONObject geometryObj = (JSONObject)featureObj.get("geometry");
			String type = (String)geometryObj.get("type");
			if (type.equals("Polygon")) {
				regionCoordinates.add(geometryObj.get("coordinates"));
			}
			else if (type.equals("MultiPolygon")) {
				JSONArray multiPolygon = (JSONArray)geometryObj.get("coordinates");
				for (int j=0; j<multiPolygon.size(); j++) {
					JSONArray mulPoly = (JSONArray)multiPolygon.get(j);
					regionCoordinates.add(mulPoly);
				}
			}
		}
			
		// Merged region features come after all untouched features.
		Collection<JSONObject> values = mapOfRegionFeatures.values();
		for (JSONObject regionFeature : values)
			newFeatures.add(regionFeature);
		
		JSONObject counties = (JSONObject)geoJSON.get("counties");
		if (counties != null)
			newGeoJson.put("counties", counties);
		return newGeoJson;
	}

	public Set<String> getUnmatchedNames() {
		return unmatchedNames;
	}
	
	public Set<String> getAmbiguousNames() {
		return ambiguousNames;
	}
	
	public SmarterMaps.Status getStatus() {
		return status;
	}
	
	public JSONObject getGeoJSON() {
		return geoJSON;
	}
	
	public String getMapName() {
	    return mapName;
	}
	
	public Map<ISMLocation, Integer> getLocationMap() {
		return locationMap;
	}
	
	public String getAmbiguityMessage() {
		return ambiguityMessage;
	}
	
	public void setAmbiguityMessage(String ambiguityMessage) {
		this.ambiguityMessage = ambiguityMessage;
	}
	
	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}
	
	public void setMapName(String name) {
	    mapName = name;
	}
	
	public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }
	
	/**
	 * The first call fixes the projection; later `mapName` changes do not alter it. Names compare
	 * case-insensitively, so "canada" gives stereographic and an unknown name gives Mercator.
	 */
	public String getProjection() {
	
	    if (projection.length() > 0)
	        return projection;
	    
	    if (mapName.compareToIgnoreCase("North America")==0 ||
	        mapName.compareToIgnoreCase("Northern America")==0 ||
	        mapName.compareToIgnoreCase("Canada")==0)
	        projection = PROJECTION_STEREOGRAPHIC;
	    else if (mapName.compareToIgnoreCase("WhiteSox")==0)
	        projection = PROJECTION_SIMPLE;
	    else
	        projection = PROJECTION_MERCATOR;
	    return projection;
	}
	
	private JSONArray getRotation() {
	    JSONArray result = new JSONArray();
	    
	    // Unlike `getProjection`, the "Russia" test is case-sensitive. Example: Mercator with
	    // "Russia" gives [-12, 0], and stereographic always gives [100, -20].
	    String currentProjection = getProjection();
	    if (currentProjection.equals(PROJECTION_MERCATOR)) {
	        mapName = getMapName();
	        if (mapName.equals("Russia")) {    
	                result.add(new Integer(-12));
	                result.add(new Integer(0));
	                return result;
	            }
	    }
	    else if (currentProjection.equals(PROJECTION_STEREOGRAPHIC)) {
	            result.add(new Integer(100));
	            result.add(new Integer(-20));
	            return result;
	    }
	    
	    return null;
	    
	}
	
	public void setProjection(String _projection) {
	    projection = _projection;
	}
	
	/**
	 * Returns a new list in `HashMap` order, so callers may add to it freely.
	 */
	public List<Integer> getUniqueLocationIds() {
		Collection<Integer> keys = uniqueLocations.keySet();
		List<Integer> result = new ArrayList<Integer>();
		result.addAll(keys);
		//TODO - should we preseve the ID-ordered?
		return result;
	}
	
	public List<String> getUniqueNames() {
		
		Collection<String> values = uniqueLocations.values();
		List<String> result = new ArrayList<String>();
		result.addAll(values);
		return result;
	}
	
	public void addToMap(ISMLocation sMLocation, Integer id) {
		locationMap.put(sMLocation, id);
	}
	
}

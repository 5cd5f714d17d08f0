/*
 * Collects the outcome of a location query and produces per-location map-layer descriptors instead
 * of GeoJSON. `resolveResult` fills `result` from the shared `LocationIndexerPB` and can rewrite
 * `locationMap` and `ambiguousNames`. `updateStatus` then reads `result` and the name sets.
 * `convertToJSON` emits one item per located name, with layer names expanded through
 * `LocationTableHandlerPB`. Unlike the GeoJSON variant, a failure message does not stop the rest
 * of the output.
 */
package com.ibm.athena.smartermaps;

import com.ibm.athena.smartermaps.model.LocationEntry;
import com.ibm.athena.smartermaps.model.LocationIndexerPB;
import com.ibm.athena.smartermaps.model.LocationTableHandlerPB;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmarterMapsResultPB {
	
	private Set<String>                 unmatchedNames   = new HashSet<String>(); // any location strings we didn't find a match for
	private Set<String>                 ambiguousNames   = new HashSet<String>(); // any location strings we found a repository match for, but there are more than one possible choices for that location string

	
	//The unique locations specified by unambiguous location strings in the query
	private Map<Integer, String>  uniqueLocations   = new HashMap<Integer, String>();  //any location ID's that were found, NOT including ambiguous names
	private Map<ISMLocation, Integer> locationMap   = new HashMap<ISMLocation, Integer>();   //the location objects and their ID's
	private SmarterMapsPB.Status  status            = SmarterMapsPB.Status.UNKNOWN;
	private String                failureMessage    = "";
	private String                ambiguityMessage  = "";
    private String                warningMessage    = "";
	/**
	 * Starts empty, and `updateStatus` fails on an empty result. A single unique match fills in
	 * only "status", which is enough to pass that check.
	 */
	private JSONObject            result           = new JSONObject();
    
	private LocationIndexerPB       indexer      = LocationIndexerPB.getInstance();
	
	/* Convert to JSON */
	public JSONObject convertToJSON() {
		JSONObject output = new JSONObject();
		
		output.put("status", status.getName());
		
		// The message is added, and the names and "mapboxData" still follow.
		if (failureMessage.length() > 0) {
			output.put("failureMessage", failureMessage);
		}
		
		JSONArray unmatchedNameArray = new JSONArray();
		unmatchedNameArray.addAll(getUnmatchedNames());
		if (unmatchedNameArray.size() > 0)
			output.put("unmatched", unmatchedNameArray);

		JSONArray ambiguousNameArray = new JSONArray();
		ambiguousNameArray.addAll(getAmbiguousNames());
		if (ambiguousNameArray.size() > 0) {
			output.put("ambiguous", ambiguousNameArray);
		}
		
		if (!warningMessage.isEmpty()) {
            output.put("warningMessage", warningMessage);
        }
		
		// One map data item per located name
		JSONArray mapboxDataArray = new JSONArray();
		LocationEntry entry = null;
		String name = "";		
		// Entries with a null id are skipped. The "refine" array lists ancestry names in list
		// order, and layer short names go through `getLongName`. "path" is written only when it is
		// non-null.
		for (ISMLocation key : locationMap.keySet()) {
			JSONObject item = new JSONObject();
			Integer locId = locationMap.get(key);
			if (locId == null)
				continue;
			entry = indexer.getLocation(locId);
			name = key.getName();
			item.put("name", name);
			List<ISMLocation> ancestryList = key.getAncestryLocations();
			if (ancestryList != null && !ancestryList.isEmpty()) {
				JSONArray refineArr = new JSONArray();
				for (int i=0; i<ancestryList.size(); i++) {
					refineArr.add(ancestryList.get(i).getName());
				}
				item.put("refine", refineArr);
			}
			item.put("pk", entry.getPk());
			item.put("mapid", getLongName(entry.getTileLevelMapId()));
			item.put("pointLayer", getLongName(entry.getPointLayer()));
			item.put("polyLayer", getLongName(entry.getPolyLayer()));
			item.put("country_code", entry.getCountryCode());
			String path = entry.getPath();
			if (path != null)
				item.put("path", entry.getPath());
			mapboxDataArray.add(item);
		}

		output.put("mapboxData", mapboxDataArray);
		return output;
	}
	
	private String getLongName(String shortName) {
		return LocationTableHandlerPB.getLongName(shortName);
	}

	public void addUnmatchedName(String unMatchedName) {
		unmatchedNames.add(unMatchedName);
	}

    public void addUniqueLocation(Integer id, String name) {
        uniqueLocations.put(id, name);
    }
	
	public void addAmbiguousNames(String ambiguousName) {
		ambiguousNames.add(ambiguousName);
	}
	
	public void setStatus(SmarterMapsPB.Status status) {
		this.status = status;
	}
	
	public void setResultJSON(JSONObject resultJSON) {
		this.result = resultJSON;
	}
	
	/**
	 * Same rules as the GeoJSON variant: "errors" gives FAILURE, a WARNING set earlier stays, and
	 * otherwise the status is SUCCESS only with no unmatched or ambiguous names. A null or empty
	 * result gives FAILURE.
	 */
	public void updateStatus() {
		if (result != null && !result.isEmpty()) {
			if (result.get("errors") != null) { //if query returned error then mark the status as failure.
				this.setStatus(SmarterMapsPB.Status.FAILURE);
				this.setFailureMessage((String)result.get("errors"));
			} else {
			    // The warning status is already set and we don't need to reset it
				if (status == SmarterMapsPB.Status.WARNING) {
		            return;
				}
				if (this.getUnmatchedNames().isEmpty() && this.getAmbiguousNames().isEmpty())
					this.setStatus(SmarterMapsPB.Status.SUCCESS);
				else
					this.setStatus(SmarterMapsPB.Status.WARNING);
			}
		}
		else {
			this.setStatus(SmarterMapsPB.Status.FAILURE);
			this.setFailureMessage("The map cannot be generated");
		}
	}
	
	
	public void resolveResult() {
		List<Integer> locIds = this.getUniqueLocationIds();
		List<String> locationNames = this.getUniqueNames();
		locationNames.addAll(this.getAmbiguousNames());
		List<String> ambigNames = new ArrayList<String>();
		ambigNames.addAll(this.getAmbiguousNames());

		// An empty `locationMap` is not size 1, so it goes to the indexer search in the else
		// branch.
		if (locationMap.size() == 1) {
			if (locIds.isEmpty()) {   //locationMap.size()==1 and no unique ids, means ambiguous.
				// Nothing unique or ambiguous matched. The result carries FAILURE, the
				// unmatched names and an "errors" message, so updateStatus reports FAILURE.
				if (ambigNames.isEmpty()) {
					// Nothing matched, so the unmatched names travel in `result` along with the
					// error, which makes `updateStatus` report FAILURE.
					result.put("status", SmarterMapsPB.Status.FAILURE.getName());
					result.put("errors", "None of the locations match");
					JSONArray unmatchedNameArray = new JSONArray();
					unmatchedNameArray.addAll(getUnmatchedNames());
					if (unmatchedNameArray.size() > 0)
						result.put("unmatched", unmatchedNameArray);
					return ;
				} else {
					// Get first id for this location name
					ISMLocation location = (ISMLocation)locationMap.keySet().toArray()[0];
					List<Integer> ids = indexer.getLocationIds(location);
					result.put("status", SmarterMapsPB.Status.WARNING.getName());
					result.put(ambigNames.get(0), ids.get(0));
					locationMap.put(location, ids.get(0));
					JSONArray ambiguousNameArray = new JSONArray();
					ambiguousNameArray.addAll(getAmbiguousNames());
					if (ambiguousNameArray.size() > 0)
						result.put("ambiguous", ambiguousNameArray);
					return;
				}
			}
			// Reached when a unique id exists, which makes `result` non-empty so `updateStatus`
			// goes on to the name checks.
			result.put("status", SmarterMapsPB.Status.SUCCESS.getName());
		} else {
			    // No exact matches exists, now only fuzzy search is used for matching locations 
			    // to repository rows
				result = indexer.getMap(locationMap);
				// On a null or empty reply, "errors" defaults to "None of the locations match" so
				// `updateStatus` reports FAILURE. An error text from the indexer is kept.
				if (result == null || result.isEmpty() || result.get("errors") != null) {
					if (result == null)
						result = new JSONObject();
					if (result.get("errors") == null)
						result.put("errors", "None of the locations match");
					return;
				}
				JSONArray ambiguous = (JSONArray)result.get("ambiguous");
				// The indexer's "ambiguous" list replaces the earlier set, and an absent list
				// empties it. For example, with no unmatched names and no list, `updateStatus`
				// gives SUCCESS.
				ambiguousNames.clear();
				if (ambiguous != null) {
					for (int i=0; i<ambiguous.size(); i++) {
						ambiguousNames.add((String)ambiguous.get(i));
					}
				}						
			}
	}

	public Set<String> getUnmatchedNames() {
		return unmatchedNames;
	}
	
	public Set<String> getAmbiguousNames() {
		return ambiguousNames;
	}
	
	public SmarterMapsPB.Status getStatus() {
		return status;
	}
	
	public JSONObject getJSON() {
		return result;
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
	
	public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }
	
	/**
	 * A new list in `HashMap` key order, which callers can change without affecting
	 * `uniqueLocations`.
	 */
	public List<Integer> getUniqueLocationIds() {
		Collection<Integer> keys = uniqueLocations.keySet();
		List<Integer> result = new ArrayList<Integer>();
		result.addAll(keys);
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

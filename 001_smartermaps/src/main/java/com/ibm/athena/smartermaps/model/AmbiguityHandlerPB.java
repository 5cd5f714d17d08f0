package com.ibm.athena.smartermaps.model;

import com.ibm.athena.smartermaps.ISMLocation;
import com.ibm.athena.smartermaps.SMLocation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Same resolution idea as AmbiguityHandler, but names are grouped by entry map id instead of by
 * type.
 */
public class AmbiguityHandlerPB {
	private LocationIndexerPB indexer = null;
	public void setIndexer(LocationIndexerPB indexer)
	{
		this.indexer = indexer;
	}
	/**
	 * Order matters. countTypes indexes by it, and sameTypes keeps it, so earlier map ids are
	 * preferred.
	 */
	private String [] tilesets = {"n","a1","a2","a3","a4","a5"};
	
	/**
	 * Counts per map id how many names have an entry in it. Returns null for a null or empty set.
	 */
	private int[] countTypes(Set<ISMLocation> iLocations)
	{
		if(iLocations == null || iLocations.size() == 0)
			return null;
		int len = tilesets.length;
		int [] typeCount = new int[len];
		for(int i=0;i<len;i++)
			typeCount[i] = 0;
		
		for(ISMLocation location:iLocations)
		{
			// For each location name, increment the count for each tile set
			//   where that name is found
			for(int i=0;i<len;i++)
			{
				if(locationCanBe(tilesets[i], location))
					typeCount[i]++;
			}
		}
		return typeCount;
	}
	
	private boolean isAncestor(Integer ancestorId, Integer locId)
	{
		List<Integer> path = indexer.getPathToRoot(locId);
		return path.contains(ancestorId);
	}
	
	
	private boolean locationCanBe(String tileset, ISMLocation location)
	{
		List <Integer> locIds = indexer.getLocationIds(location);
		if(locIds == null)
			return false;
		for(Integer locId:locIds)
		{
			LocationEntry entry = indexer.getLocation(locId);
			String mapid = entry.getMapId();
			if(mapid.equals(tileset))
				return true;
		}
		return false;
	}

	public JSONObject processAmbiguousList(Set<ISMLocation> iLocations,Integer ancestorId) {
		JSONObject resultJSON = new JSONObject();
		JSONObject resolvedIds = new JSONObject();
		JSONArray ambiguous = new JSONArray();
		
		int[] types = countTypes(iLocations);
		int locationCount = iLocations.size();
		// Question: Are most of the locations of the same type?
		// If so, they can be resolved using the ancestor ID
		List<String> sameTypes = new ArrayList<String>();
		// An empty set has no counts and leads to an empty result below
		for(int i=0;types != null && i<types.length;i++)
		{
			// More than 80% of names must share the map id. With 5 names that needs all 5 (5 >
			// 4.0); with 10 names it needs 9.
			if(types[i] > locationCount * .8)
			{
				sameTypes.add(tilesets[i]);
			}
		}
		
		if(sameTypes.size() > 0)
		{
			// sameTypes holds the map ids of the most common tile sets
			String type = sameTypes.get(0);
			// This must be narrowed by containing ancestor, for most of the locations
			if(sameTypes.size() > 1)
			{
				// Only the first two qualifying map ids are considered.
				String ancestorMapId = indexer.getLocation(ancestorId).getMapId();
				if(ancestorMapId.equals(type))
					type = sameTypes.get(1);			// So if results are same type, don't choose most common type
			}
			JSONObject resolvedLocations = resolveLocationsUsingTypeAndAncestor(
					iLocations,type,ancestorId);
			// Resolved ids are keyed by ISMLocation.toString(), while "ambiguous" holds plain
			// names.
			resultJSON.put("resolvedIds", resolvedLocations.get("locIds"));
			ambiguous = (JSONArray) resolvedLocations.get("ambiguous");
			// Pass back the ambiguous names, if there are any
			if(ambiguous != null)
				resultJSON.put("ambiguous", ambiguous);
			return resultJSON;
		}
		else
		{
			// Resolve all the places with a name that multiple locations share, using first location
			String name = "";
			for(ISMLocation iLocation : iLocations)
			{				
				List<Integer> locIds = indexer.getLocationIds(iLocation);
				if(locIds == null || locIds.isEmpty())
					continue;
				name = iLocation.getName();
				// Only process if it is actually ambiguous, not just a valid location name
				if(!isAmbiguous(name))
					continue;
				// Checks the ids for this location itself, separately from the name-level test
				// above.
				if(locIds.size() > 1)
					ambiguous.add(name);
				// Takes the first id even when the name is also listed as ambiguous.
				resolvedIds.put(iLocation.toString(), locIds.get(0));
			}
			resultJSON.put("resolvedIds",resolvedIds);
			resultJSON.put("ambiguous", ambiguous);
		}
		return resultJSON;
	}
	
	public boolean isAmbiguous(String name) {
		List <Integer> locIds = indexer.getLocationIdsForName(name);
		if(locIds == null)
			return false;
		if(locIds.size() < 2)
			return false;
		
		// Count the number of locIds that are not city. If there is more than one, it is ambiguous
		int count = 0;
		LocationEntry entry = null;
		for(Integer locId:locIds)
		{
			entry = indexer.getLocation(locId);
			LocationEntry.Type type = entry.getType();
			if(type == LocationEntry.Type.CITY)
				continue;
			count++;
		}
		if(count > 1)
			return true;
		else
			return false;
	}

	
	// Returns the resolved ids under "locIds" and, if any, the ambiguous names under "ambiguous"
	private JSONObject resolveLocationsUsingTypeAndAncestor(Set<ISMLocation> iLocations, String type,
			Integer ancestorId) 
	{
		JSONArray ambiguous = new JSONArray();
		JSONObject result = new JSONObject();
		JSONObject locidsObject = new JSONObject();
		LocationEntry ancestor = indexer.getLocation(ancestorId);
		for(ISMLocation iLocation:iLocations)
		{
			// Locations without an ancestry are looked up with the ancestor as their ancestry
			ISMLocation iLocation1 = iLocation;
			// A location keeps its own ancestry when it has one. Only ancestor ids above 33 fill
			// in missing ancestry.
			if(ancestorId > 33)
			{
				List<ISMLocation> ancestryList = new ArrayList<ISMLocation>();
				List<ISMLocation> ancestryList1 = iLocation.getAncestryLocations();
				if(ancestryList1 == null)
				{
					ancestryList.add(new SMLocation(ancestor.getName()));
					iLocation1 = new SMLocation(iLocation.getName(),ancestryList);
				}
			}
			
			// Lookup is limited to the chosen map id. Names with no match are silently omitted
			// from the result.
			List<Integer> locIds = indexer.getLocationIds(iLocation1,type);
			if(locIds.isEmpty())
				continue;
			String name = iLocation.getName();
			// A single match is accepted without the alias or ancestor checks.
			if(locIds.size() == 1)
				locidsObject.put(iLocation.toString(), locIds.get(0));
			else
			{
				// loop and get the right one
				for(Integer locId:locIds)
				{
					LocationEntry entry = indexer.getLocation(locId);
					// Two-character names only count where they are an alias of the entry
					if(name.length() == 2 && !entry.getAliases().contains(name))
						continue;
					// Must make sure it has the correct type and it is a child of the enclosing name
					// or it is wrong
					if(!entry.getMapId().equals(type))
						continue;
					if(!isAncestor(ancestorId,locId))
						continue;
					// The first entry passing every check wins. A name with several passing
					// entries yields only one id.
					locidsObject.put(iLocation.toString(), locId);
					// Without an ancestry the name is ambiguous unless its map id starts with "n"
					if(iLocation.getAncestryLocations() == null)
					{
						if(!entry.getMapId().startsWith("n"))
							ambiguous.add(name);
					}
					else
						ambiguous.add(name);
					break;
				}
			}
		}
		result.put("locIds", locidsObject);
		// The key is absent when nothing is ambiguous, which is why the caller checks for null.
		if(!ambiguous.isEmpty())
			result.put("ambiguous", ambiguous);
		return result;
	}
}

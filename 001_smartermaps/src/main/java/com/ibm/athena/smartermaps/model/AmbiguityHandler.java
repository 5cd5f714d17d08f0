package com.ibm.athena.smartermaps.model;

import com.ibm.athena.smartermaps.ISMLocation;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Maps each name to one index id, returning a JSON object that holds either "errors" or
 * "resolvedIds", never both.
 */
public class AmbiguityHandler {
	private LocationIndexer indexer = null;
	public void setIndexer(LocationIndexer indexer)
	{
		this.indexer = indexer;
	}

	/**
	 * Counts are indexed by Type ordinal. CITY is never counted and stays 0, and names the indexer
	 * calls generic regions add nothing. Returns null for a null or empty set.
	 */
	private int[] countTypes(Set<ISMLocation> iLocations)
	{
		if(iLocations == null || iLocations.size() == 0)
			return null;
		LocationEntry.Type [] typeList = LocationEntry.Type.values();
		int len = typeList.length;
		int [] typeCount = new int[len];
		for(int i=0;i<len;i++)
			typeCount[i] = 0;
		
		for(ISMLocation location:iLocations)
		{
			// For each location name, increment the count for each type
			//   where that name is found
			for(int i=0;i<len;i++)
			{
				List<ISMLocation> list = new ArrayList<ISMLocation>();
				list.add(location);
				// Don't count names that are generic regions, such as Jordan or Georgia
				if(typeList[i] != LocationEntry.Type.CITY && !indexer.isGenericRegion(list) &&
						locationCanBe(typeList[i], location))
					typeCount[i]++;
			}
		}
		return typeCount;
	}
	
	private boolean isAncestor(Integer ancestorId, Integer locId, List<LocationIndexer.DisputedTerritories> dTerritories)
	{
		List<Integer> path = indexer.getPathToRoot(locId,dTerritories);
		return path.contains(ancestorId);
	}
	
	
	/**
	 * True when any entry under this name has the given type. A name with no ids is false.
	 */
	private boolean locationCanBe(LocationEntry.Type nameType, ISMLocation location)
	{
		List <Integer> locIds = indexer.getLocationIds(location);
		if(locIds == null)
			return false;
		for(Integer locId:locIds)
		{
			LocationEntry.Type type = indexer.getLocation(locId).getType();
			if(type == nameType)
				return true;
		}
		return false;
	}
	
	/**
	 * Relies on the indexer's id order: only an earlier id that is an ancestor of a later non-city
	 * id counts.
	 */
	private boolean nameHasVerticalAmbiguity(ISMLocation iLocation, List<LocationIndexer.DisputedTerritories> dTerritories)
	{
		List <Integer> locIds = indexer.getLocationIds(iLocation);
		if(locIds.size() < 2)		// 0 or 1 locations, can be no ambiguity
			return false;
		// Check for containment: is an earlier entry an ancestor of a later non-city entry
		for(int i = 0; i< locIds.size() -1; i++)
		{
			for(int j = i+1; j< locIds.size(); j++)
			{
				Integer laterLocId = locIds.get(j);
				LocationEntry entry = indexer.getLocation(laterLocId);
				if(entry.getType() != LocationEntry.Type.CITY)
				{
					if(isAncestor(locIds.get(i),locIds.get(j),dTerritories))
						return true;
				}
			}
		}
		return false;
	}
	
	private boolean allNamesHaveVerticalAmbiguity(Set<ISMLocation> iLocations, List<LocationIndexer.DisputedTerritories> dTerritories)
	{
		for(ISMLocation iLocation:iLocations)
		{
			if(!nameHasVerticalAmbiguity(iLocation,dTerritories))
				return false;
		}		
		return true;
	}
	
	/**
	 * Three routes: a type every name can share, names that all contain themselves, or per-name
	 * voting. The per-name route then runs containment and province checks.
	 */
	public JSONObject processAmbiguousList(Set<ISMLocation> iLocations, List<LocationIndexer.DisputedTerritories> dTerritories, Integer ancestorId) {
		StringBuffer errors = new StringBuffer();
		JSONObject geoJSON = new JSONObject();
		JSONObject resolvedIds = new JSONObject();
		
		int[] types = countTypes(iLocations);
		int locationCount = iLocations.size();
		
		// Question: Are all of the locations of the same type?
		// If so, they can be resolved using the ancestor ID
		List<LocationEntry.Type> sameTypes = new ArrayList<LocationEntry.Type>();
		// An empty set has no counts and leads to an empty result below
		for(int i=0;types != null && i<types.length;i++)
		{
			// A type qualifies only if every name can be it. For example, with 3 names, the
			// PROVINCE count must be 3.
			if(types[i] == locationCount)
			{
				LocationEntry.Type type = LocationEntry.Type.values()[i];
				sameTypes.add(type);
			}
		}
		
		String errors1;
		if(sameTypes.size() > 0)
		{
			// If all locations are of the same type, we have to check and make sure they are in the ancestor region,
			//  not multiple places with the same name being called the same type
			if(sameTypes.size() == 1)
			{
				 // With one shared type, several matches of it under the ancestor stop everything
				 // before any name resolves.
				 errors1 = moreThanOneLocation(iLocations,sameTypes.get(0), ancestorId,dTerritories);
			if(errors1.length() > 0)
				{
				geoJSON.put("errors", errors1);
				return geoJSON;
				}
			else
			{
				LocationEntry.Type type = sameTypes.get(0);
				for(ISMLocation iLocation: iLocations)
				{		
					String name = iLocation.getName();
					List<Integer> locIds = indexer.getLocationIds(name);
					if(locIds == null)
						continue;
					for(Integer locId:locIds)
					{
						LocationEntry entry = indexer.getLocation(locId);
						// The first entry of the type wins, after the descendant filter for the
						// listed types. Names with no such entry are left out.
						if(entry.getType() == type)
						{
							// Must additionally make sure this location is a descendent of the ancestor
							//  if it is one of these types, otherwise it has no chance of being right
							if(type == LocationEntry.Type.REGION || type == LocationEntry.Type.PROVINCE 
									|| type == LocationEntry.Type.COUNTY || type == LocationEntry.Type.CITY
									|| type == LocationEntry.Type.GROUP)
							{
								// Don't take this one if it is not a descendant of the ancestor
								if(!isAncestor(ancestorId,locId,dTerritories))
									continue;
							}
							resolvedIds.put(iLocation.getName(), locId);
							break;
						}
					}
				}
				geoJSON.put("resolvedIds", resolvedIds);
				return geoJSON;
				}
			}
			else if(allNamesHaveVerticalAmbiguity(iLocations,dTerritories))
			{
				// Takes each name's first id when two or more types are shared and every name
				// contains an entry of its own.
				for(ISMLocation iLocation:iLocations)
				{
					List <Integer> locIds = indexer.getLocationIds(iLocation);
					resolvedIds.put(iLocation.getName(), locIds.get(0));
				}
				geoJSON.put("resolvedIds", resolvedIds);
				return geoJSON;
			}
			else
			{
				String errNames = "";
				for(ISMLocation iLocation:iLocations)
				{
					errNames += iLocation.getName() + ",";
				}
				// Reaching here means sameTypes has at least two entries, but the message names
				// only the first two.
				geoJSON.put("errors", "Cannot disambiguate: the following locations could be either " + sameTypes.get(0).name() + " or " + sameTypes.get(1).name() + " : " + errNames);
				return geoJSON;
			}
		}
		
		String name = "";
		for(ISMLocation iLocation : iLocations)
		{				
			List<Integer> locIds = indexer.getLocationIds(iLocation);
			if(locIds == null)
				continue;
			name = iLocation.getName();
			// Only process if it is actually ambiguous, not just a valid location name
			if(!isAmbiguous(name))
				continue;
			// Handle case where name is ambiguous with vertical ambiguity
			//  and also the case that these names have siblings of the same type, eg. Virginia and West Virginia
			if(nameHasVerticalAmbiguity(iLocation,dTerritories))
			{
				// Only choose second location if there are siblings somewhere in the criteria
				// Eg. if you say West Virginia and Virginia, you should get the correct one
				// If you say just Georgia you should get the country
				if(hasSiblings(locIds.get(1),iLocations))
					resolvedIds.put(name, locIds.get(1));
				else 
					resolvedIds.put(name, locIds.get(0));
				continue;
			}
			LocationEntry entry = null;
			List<LocationEntry.Type> typesForLocation = new ArrayList<LocationEntry.Type>();
			LocationEntry.Type type = null;
			for(Integer id:locIds)
			{
				entry = indexer.getLocation(id);
				type = entry.getType();
				if(type == LocationEntry.Type.CITY)
					continue;
				if(typesForLocation.contains(type))		// Ignore multiple ids for same location which are SAME TYPE
					continue;
				typesForLocation.add(type);
			}
			// All non-city entries share one type, so the first id is taken.
			if(typesForLocation.size() == 1)
			{
				resolvedIds.put(name, locIds.get(0));
				continue;
			}
			// Count how many of the given names could be each of these types
			// If the most common type is at least twice as common as the next, the name is resolved to that type
			int[] counts = new int[typesForLocation.size()];
			for(int i=0;i<counts.length;i++)
			{
				type = typesForLocation.get(i);
				for(ISMLocation iLocation1:iLocations)
				{
					if(locationCanBe(type,iLocation1))
						counts[i]++;
				}
			}
			// Pick out the top two types and compare
			int maxCount =-1;
			int maxIndex = -1;
			for(int i=0;i<counts.length;i++)
			{
				if(counts[i] > maxCount)
				{
					maxCount = counts[i];
					maxIndex = i;
				}
			}
			LocationEntry.Type maxType = typesForLocation.get(maxIndex);
			// Zeroing the winner lets the second scan find the runner-up. On ties the strict >
			// keeps the lower index.
			counts[maxIndex] = 0;			// Remove the max from next count
			int maxCount2 =-1;
			int maxIndex2 = -1;
			for(int i=0;i<counts.length;i++)
			{
				if(counts[i] > maxCount2)
				{
					maxCount2 = counts[i];
					maxIndex2 = i;
				}
			}
			LocationEntry.Type maxType2 = typesForLocation.get(maxIndex2);

			// Counts of 4 and 2 resolve, since 4 >= 4. Counts of 3 and 2 fall through to the error
			// text.
			if(maxCount >= 2 * maxCount2)
			{
				// Resolve to this type, if there is only one of that type for this location
				// Otherwise, resolve by looking for name in ancestor
				List<Integer> ids = indexer.getLocationIds(iLocation,maxType);
				if(ids.size() == 1)
					resolvedIds.put(name, ids.get(0));
				else
				{
					int countUnderAncestor = 0;
					int locId = -1;
					for(int i=0;i<ids.size();i++)
					{
						if(isAncestor(ancestorId,ids.get(i),dTerritories))
						{
							countUnderAncestor++;
							locId = ids.get(i);
						}
					}
					// Exactly one match under the ancestor is required. Zero or several abort
					// here, discarding earlier errors and resolved ids.
					if(countUnderAncestor == 1)
						resolvedIds.put(name, locId);
					else
					{
						geoJSON.put("errors", "Cannot generate map :" + name + " appears multiple times as " + maxType + " in " + indexer.getLocation(ancestorId).getName() + "; ");
						return geoJSON;
					}
				}
			}
			else
				errors.append(name + " is " + maxType + " or " + maxType2 + "; ");
		}
		// Any undecided name blocks every resolved id. The containment and province checks run
		// only when nothing is undecided.
		if(errors.length() > 0)
			geoJSON.put("errors",errors.toString());
		else
		{
			// Verify that there are no locations that contain other locations, perhaps in an ambiguous set
			errors1 = locationsThatContainOtherLocation(iLocations,resolvedIds,dTerritories);
			if(!errors1.isEmpty())
				geoJSON.put("errors",errors1);
			else
			{
				// Runs for PROVINCE regardless of which types the names resolved to.
				errors1 = moreThanOneLocation(iLocations,LocationEntry.Type.PROVINCE, ancestorId,dTerritories);
				if(!errors1.isEmpty())
					geoJSON.put("errors", errors1);
				else
					geoJSON.put("resolvedIds", resolvedIds);
			}
		}
		return geoJSON;
	}

	// Called with resolvedIds in case a location resolved to a different id
	// Returns an empty string if no location contains another and the map is valid
	public String locationsThatContainOtherLocation(Set<ISMLocation> iLocations, JSONObject resolvedIds,
			List<LocationIndexer.DisputedTerritories> dTerritories)
	{
		// Returns an empty string when nothing is contained; otherwise the text starts with
		// "Cannot generate map: ".
		StringBuffer errors = new StringBuffer();
		for(ISMLocation iLocation:iLocations)
		{
			List<Integer> allIds = indexer.getLocationIds(iLocation);
			// A name with no ids contains nothing and is contained in nothing
			if(allIds == null)
				continue;
			List<Integer> ids = new ArrayList<Integer>();
			for(Integer id:allIds)
				ids.add(id);
			Integer id = -1;
			if(ids.size() == 1)
				id = ids.get(0);		// If only one id in all ids, it is unambiguous
			else
				id = (Integer) resolvedIds.get(iLocation.getName());	// Else get the disambiguated id
			for(ISMLocation iLocationChild:iLocations)
			{
				if(iLocation.getName().equals(iLocationChild.getName()))
					continue;
			List<Integer> childIds = indexer.getLocationIds(iLocationChild);
			if(childIds == null)
				continue;
			Integer childId = -1;
			if(childIds.size() ==1)		// No ambiguity for child
				childId = childIds.get(0);
			else
				childId = (Integer) resolvedIds.get(iLocationChild.getName());
			
				// Grandparent test detects that eg. Africa includes Senegal
				if((indexer.isParent(id,childId)) || (indexer.isGrandParent(id,childId)))
				{
					errors.append(iLocation.getName() + " contains " + iLocationChild.getName() + "; ");
					// Reports at most one contained name per parent.
					break;
				}
			}
		}
		if(errors.length() > 0)
			errors.insert(0, "Cannot generate map: ");
		return errors.toString();
	}
	
	/**
	 * Only an earlier id containing a later one is reported, so list order decides what is found.
	 */
	public String locationsThatContainOtherLocation(List<Integer> locIds,List<LocationIndexer.DisputedTerritories> dTerritories)
	{
		StringBuffer errors = new StringBuffer();
		for(int i=0;i<locIds.size() - 1;i++)
		{
			Integer id = locIds.get(i);
			String name = indexer.getLocation(id).getName();
			for(int j = i+1;j<locIds.size();j++)
			{
				Integer childId = locIds.get(j);
				String childName = indexer.getLocation(childId).getName();
				// Grandparent test detects that eg. Africa includes Senegal
				if((indexer.isParent(id,childId)) || (indexer.isGrandParent(id,childId)))
					errors.append(name + " contains " + childName + "; ");
			}
		}
		if(errors.length() > 0)
			errors.insert(0, "Cannot generate map: ");
		return errors.toString();
	}

	
	// A name is only ambiguous if there are at least two distinct non-city locations with it,
	// not multiple entries for the same location
	public boolean isAmbiguous(String name) {
		List <Integer> locIds = indexer.getLocationIds(name);
		if(locIds == null)
			return false;
		if(locIds.size() < 2)
			return false;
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

	// Detects ambiguity in enclosing areas, like Virginia and West Virginia:
	// whether another location has an entry of the same type with the same first parent
	private boolean hasSiblings(Integer locationId, Set<ISMLocation> iLocations)
	{
		LocationEntry entry2 = null;
		LocationEntry entry = indexer.getLocation(locationId);
		Integer parentId = entry.getFirstParentId();
		LocationEntry.Type type = entry.getType();
		
		for(ISMLocation iLocation:iLocations)
		{
			List <Integer> locIds = indexer.getLocationIds(iLocation);
			// One name with no ids ends the search with false for all names.
			if(locIds == null)
				return false;
			for(Integer locId:locIds)
			{
				// Only the location's own id is skipped. Another id under the same name can still
				// count as a sibling.
				if(locationId.equals(locId))
					continue;
				entry2 = indexer.getLocation(locId);
				if(entry2.getType() == type && entry2.getFirstParentId().equals(parentId))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Names with a single id are never reported. A name is appended once per extra match, so three
	 * matches under the ancestor list it twice. Returns an empty string when none.
	 */
	private String moreThanOneLocation(Set<ISMLocation> iLocations,LocationEntry.Type type, Integer ancestorId,List<LocationIndexer.DisputedTerritories> dTerritories)
	{
		StringBuffer errors = new StringBuffer();
		for(ISMLocation iLocation:iLocations)
		{
			List<Integer> locIds = indexer.getLocationIds(iLocation);
			boolean found = false;
			String name = iLocation.getName();
			if(locIds != null && locIds.size() > 1)
			{
			for(Integer locId:locIds)
			{
				LocationEntry entry = indexer.getLocation(locId);
				// Two-character names only count where they are an alias of the entry
				if(name.length() == 2 && !entry.getAliases().contains(name))
					continue;
				if(entry.getType() != type)
					continue;
				if(!isAncestor(ancestorId,locId,dTerritories))
					continue;
				if(found)
					errors.append(name + ", ");
				else
					found = true;
			}
			}
		}
		if(errors.length() > 0)
		{
			return "Cannot generate map because there are multiple locations: " + errors.toString();
		}
		return "";
	}
}

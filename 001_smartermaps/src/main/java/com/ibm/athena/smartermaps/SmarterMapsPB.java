/*
 * Resolves a list of location names to ids in a shared location index and reports the outcome as
 * JSON with a status. generateSmallestRegion rejects a null list, removes duplicates and passes
 * the list to getResultingMap. That method first expands group names through the groupsAndAliases
 * instance, then matches each location as a postal code or through the indexer, recording unique,
 * ambiguous and unmatched names in a SmarterMapsResultPB. isMappable and getTypes build on that
 * JSON result, while getType votes on the types each name could have. Groups added through
 * addGroup or addGroups change how later calls expand names.
 */
package com.ibm.athena.smartermaps;

import com.ibm.athena.smartermaps.model.LocationEntry;
import com.ibm.athena.smartermaps.model.LocationIndexerPB;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class SmarterMapsPB implements ISmarterMaps {
	
	/**
	 * One indexer instance is shared by every SmarterMapsPB, so all lookups here read the same
	 * index.
	 */
	private static final LocationIndexerPB indexer = LocationIndexerPB.getInstance();
	/**
	 * Starts at 80 and is only read and written through getConfidenceLevel and setConfidenceLevel.
	 */
	private int confidenceLevel = 80;
	private boolean useMapbox = false;
	
	/**
	 * Empty by default; the Properties constructor replaces it with the caller's object.
	 */
	private Properties m_properties = new Properties ();
	/**
	 * Its isBoundingRegion answer picks which generation path generateSmallestRegion(list, title)
	 * takes.
	 */
	private BoundingRegion boundingRegionUnit = null;
	private GroupsAndAliasesPB groupsAndAliases = null;
	
	/**
	 * getName gives the text that isMappable compares against the "status" value of a generated
	 * JSON map.
	 */
	public enum Status {
		SUCCESS ("OK"),
		FAILURE ("Fail"),
		WARNING ("Warning"),
		UNKNOWN ("Unknown");

		private final String name;
		
		private Status(String name) {
			this.name = name;
		}
		
		public String getName () {
			return name;
		}
	}

	
	public SmarterMapsPB () {
		this.boundingRegionUnit = new BoundingRegion ();
		groupsAndAliases = new GroupsAndAliasesPB ();
	}

	public SmarterMapsPB (Properties _properties) {
		// this() must run first so boundingRegionUnit exists before setProperties is called on it.
		this ();
		this.m_properties = _properties;
		this.boundingRegionUnit.setProperties (this.m_properties);
	}
	
	@Override
	public JSONObject generateSmallestRegion (List<ISMLocation> sMLocations) {
		return generateSmallestRegion (sMLocations, null);
	}

	@Override
	public JSONObject generateSmallestRegion (List<ISMLocation> iLocations, String title) {
		// Without a bounding region the three-argument overload runs with the flag false;
		// otherwise the call is routed to generateBoundingRegion with the same list and title.
		if (!boundingRegionUnit.isBoundingRegion ()) {
			return generateSmallestRegion (iLocations, title, false);
		}
		return generateBoundingRegion (iLocations, title);
	}

	
	public JSONObject generateSmallestRegion (List<ISMLocation> iLocations, String title, boolean boundingRegionFlag) {
		try {			
			// A null list gives a FAILURE result as JSON instead of an exception.
			if (iLocations == null) {
				SmarterMapsResultPB result = new SmarterMapsResultPB ();
				result.setStatus(Status.FAILURE);
				result.setFailureMessage("Null location list");
				return result.convertToJSON();
			}
			
			// Duplicates are removed before matching so the same location is not counted or mapped
			// twice.
			iLocations = removeDuplicates (iLocations);
			
			SmarterMapsResultPB resultingMap = getResultingMap(iLocations, title, boundingRegionFlag);
			if (resultingMap.getStatus() == Status.FAILURE) 				
				return resultingMap.convertToJSON();

			return resultingMap.convertToJSON();
			
		}
		catch (Exception e) {
			// Any exception during matching is logged into a fresh result, so callers still get a
			// JSON object back.
			SmarterMapsResultPB result = new SmarterMapsResultPB ();
			LogUtilPB.logException (e, "SmarterMaps::SmarterMaps::generateSmallestRegion(): ", result);
			return result.convertToJSON ();
		}
	}
	
	
	/**
	 * Equality comes from the locations' equals and hashCode through the HashSet, and the output
	 * order follows the set, not the input; for example, [A, B, A] gives two elements in either
	 * order.
	 */
	public List<ISMLocation> removeDuplicates (List<ISMLocation> iLocations) {
		List<ISMLocation> resultList = new ArrayList<ISMLocation> ();
		Set<ISMLocation> resultSet = new HashSet<ISMLocation> ();
		
		resultSet.addAll (iLocations);
		resultList.addAll (resultSet);
		
		return resultList;
	}


	@Override
	public JSONObject generateBoundingRegion (List<ISMLocation> sMLocations) {
		return null;
	}


	@Override
	public JSONObject generateBoundingRegion (List<ISMLocation> sMLocations, String title) {
		return null;
	}	

	@Override
	public JSONObject generateBoundingRegion (List<ISMLocation> sMLocations, int topPercent, int bottomPercent, int leftPercent, int rightPercent) {
		return null;
	}

	/**
	 * Returns false as soon as one ancestor name has no ids in the index; an empty ancestry list
	 * returns true.
	 */
	private boolean isKnownAncestry (ISMLocation iLocation) {
		List<ISMLocation> ancestryList = iLocation.getAncestryLocations ();

		for (ISMLocation location : ancestryList) {
			List<Integer> ids = indexer.getLocationIdsForName (location.getName ());
			if (ids == null || ids.isEmpty ()) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * For each candidate id of the location's own name, walks that id's path to the root but never
	 * checks its last entry. Ancestors are consumed from the end of the ancestry list: with
	 * ancestry [A, B], path entries are tested against B's ids until one hits, then against A's.
	 * The second hit returns that path, and null means no candidate's path held all ancestors.
	 */
	private List<Integer> getValidAncestryIds (ISMLocation iLocation) {
		List<ISMLocation> ancestryList = iLocation.getAncestryLocations ();
		List<Integer> ids = indexer.getLocationIdsForName (iLocation.getName ());
		for (Integer id : ids) {
			List<Integer> ancestryIds = indexer.getPathToRoot (id);
			int nbMatches = ancestryList.size ();
			for (int i=0; i < ancestryIds.size () - 1; i++) {
				Integer ancestryId = ancestryIds.get (i);
				String ancestryName = ancestryList.get (nbMatches-1).getName ();
				List<Integer> curLocationIds = indexer.getLocationIdsForName (ancestryName);
				if (curLocationIds.contains (ancestryId)) {
					if (--nbMatches == 0) {
						return ancestryIds;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Lists of different lengths never match, and Objects.equals lets null entries be compared
	 * without an exception.
	 */
	private boolean isIdenticalPath (List<Integer> ancestryIds, List<Integer> curIds) {
		if (ancestryIds.size () != curIds.size ())
			return false;
		
		for (int i=0; i < curIds.size (); i++) {
			if (!Objects.equals (ancestryIds.get (i), curIds.get (i)))
				return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * Runs in two passes: group expansion into allLocations, then matching each location into the
	 * result; the status is set at the end.
	 */
	private SmarterMapsResultPB getResultingMap (List<ISMLocation> iLocationsInit, String title, boolean boundingRegion) {
		
		SmarterMapsResultPB result = new SmarterMapsResultPB ();
				
		List<ISMLocation> allLocations = new ArrayList<ISMLocation> ();
		List<String> matchedLocationNames = new ArrayList<String> ();
		
		// A name that is a group key is replaced by one location per element id, each with its
		// first parent's name as its only ancestor; other names are kept as given.
		Map<String,List<Integer>> groups = getGroups ();
		for (ISMLocation sMLocation : iLocationsInit) {
			String name = sMLocation.getName ();
			List<Integer> elements = groups.get (name);
			if (elements == null || elements.isEmpty ()) {
				allLocations.add (sMLocation);
			}
			else {				
				for (int i=0; i < elements.size (); i++) {
					LocationEntry entry = indexer.getLocation (elements.get (i));
					String elementName = entry.getName ();
					Integer parentId = entry.getFirstParentId ();
					String parentName = indexer.getLocation (parentId).getName ();
					List<ISMLocation> ancestryList = new ArrayList<ISMLocation> ();
					ancestryList.add (new SMLocation (parentName));
					ISMLocation iLocation = new SMLocation (elementName, ancestryList);
					allLocations.add (iLocation);
				}
			}			
		}
		
		// unmatchedCount decides the status only when a postal code was seen; in the other case
		// the result computes its own status.
		int unmatchedCount = 0;		
		boolean containsPostalCodes = false;
		for (ISMLocation sMLocation : allLocations) {
			String name = sMLocation.getName ();
			List<Integer> ids = null;
			// A postal code is resolved through its first ancestor, which is treated as the
			// country name.
			if (isPostal (sMLocation)) {
				containsPostalCodes = true;
				List<ISMLocation> ancestorList = sMLocation.getAncestryLocations ();
				// With no ancestor the country cannot be found, so the code is recorded as
				// unmatched.
				if (ancestorList == null || ancestorList.isEmpty ()) {
					result.addUnmatchedName (name);
					unmatchedCount++;				
					continue;
				}
				else {
					ISMLocation ancestor = ancestorList.get (0);
					String countryName = ancestor.getName ();
					ids = indexer.getLocationIdsForName (countryName);
					if (ids == null) {
						// Postal-code misses are recorded as ancestor + "@" + name, where the
						// ancestor part is the location's toString.
						result.addUnmatchedName (ancestor+"@"+name);
						unmatchedCount++;					
						continue;
					}
					else {
						LocationEntry entry = null;
						String countryCode = null;
						// Only the first id whose map id equals "n" supplies the country code; any
						// later ids are ignored.
						for (Integer id : ids) {
							entry = indexer.getLocation (id);
							if (entry.getMapId ().equals ("n")) {
								countryCode = entry.getCountryCode ();
								break;
							}
						}
						if (countryCode == null) {
							result.addUnmatchedName (ancestor+"@"+name);
							unmatchedCount++;					
							continue;
						}
						else {
							ids = indexer.getLocationIdsForName (name);
							if (ids != null && !ids.isEmpty ()) {
								boolean found = false;
								for (Integer id : ids) {
									entry = indexer.getLocation (id);
									// The postal entry must have a path exactly equal to the
									// country code; the first such id is recorded as unique and
									// mapped.
									if (entry.getPath ().equals (countryCode)) {
										result.addUniqueLocation (id, name);
										result.addToMap (sMLocation, id);							
										found = true;
										break;
									}
								}
								if (!found) {
									result.addUnmatchedName (ancestor+"@"+name);
									unmatchedCount++;																
								}
								continue;
							}
							else {
								result.addUnmatchedName (ancestor+"@"+name);
								unmatchedCount++;													
								continue;								
							}
							
						}
					}
				}		
			}
			else {
				// Other names go to the indexer with their ancestry: no ids means unmatched, one
				// id is unique, and several are ambiguous.
				name = sMLocation.getName ();
				ids = indexer.getLocationIds (sMLocation);
				
				if (ids == null || ids.size () == 0)  {
					result.addUnmatchedName (sMLocation.getName ());
				    unmatchedCount++;
				    continue;
				}

				matchedLocationNames.add (name);
				Integer id = null;
				if (ids.size () == 1) {
					id = ids.get (0);
					result.addUniqueLocation (id, name);					
				}
				else {
					result.addAmbiguousNames (name);
				}
				// Ambiguous locations still enter the map, but with a null id.
				result.addToMap (sMLocation, id);
			}
		}
	
		// Without postal codes the result resolves itself, its JSON is kept only when there is no
		// "errors" key, and updateStatus sets the status. With postal codes resolveResult is
		// skipped, the status is WARNING if any name went unmatched and SUCCESS otherwise, and a
		// fixed one-key JSON object is stored.
		if (!containsPostalCodes) {
			result.resolveResult ();
			JSONObject gj = result.getJSON ();
			if (gj != null) {
				if (gj.get ("errors") == null) {
					result.setResultJSON (gj);		
				}
			}
			result.updateStatus ();			
		}
		else {
			if (unmatchedCount > 0) 
				result.setStatus (Status.WARNING);
			else
				result.setStatus (Status.SUCCESS);
			JSONObject gj = new JSONObject ();
			gj.put ("a", 1);
			result.setResultJSON (gj);
		}
		
		
		return result;
	}

	
	/**
	 * A name made only of digits is postal without any country check. An empty name also passes,
	 * since 0 digits equals length 0. Other names depend on isPostalCode with the first ancestor
	 * as the country.
	 */
	private boolean isPostal (ISMLocation sMLocation) {
		String name = sMLocation.getName ();
		int digitCount = 0;
		for (int i=0; i < name.length (); i++) {
			if (Character.isDigit (name.charAt (i))) {
				digitCount++;
			}
		}
		if (digitCount == name.length ()) {
			return true;
		}
		
		List<ISMLocation> ancestorList = sMLocation.getAncestryLocations ();
		if (ancestorList != null && !ancestorList.isEmpty ()) {
			String ancestor = ancestorList.get (0).getName ();
			if (isPostalCode (ancestor, sMLocation.getName ())) {
				return true;
			}
		}
		
		return false;
	}
		

	/**
	 * The country name must resolve to an entry whose map id is "n"; that entry's country code
	 * selects the per-country rules below.
	 */
	private boolean isPostalCode (String countryName, String pc) {
		List<Integer> locIds = indexer.getLocationIdsForName (countryName);
		if (locIds == null || locIds.isEmpty ())
			return false;
		
		
		boolean found = false;
		String countryCode = "";
		for (int i=0; i < locIds.size (); i++) {					
			Integer locId = locIds.get (i);
			LocationEntry entry = indexer.getLocation (locId);
			if (entry.getMapId ().equals ("n")) {
				found = true;
				countryCode = entry.getCountryCode ();
				break;
			}
		}
		
		if (!found) 
			return false;
		
		// For country code FR the single letter "Y" is rejected before the general one-character
		// rule accepts it.
		if (countryCode.equals ("FR")) {
			if (pc.equals ("Y")) {
				return false;
			}
		}
		
		int digitCount = 0;
		//Common
		if (pc.length () == 1) return true;
		for (int i=0; i < pc.length (); i++) {
			if (Character.isDigit (pc.charAt (i))) {
				digitCount++;
			}
		}
		// Integer division rounds half the length down: "AB1" has length 3, 3/2 = 1 and one digit,
		// so true, while "ABC1D" needs 2 digits and has 1, so false.
		if (digitCount >= pc.length ()/2) {
			return true;
		}
		
		// GB accepts two uppercase letters, two uppercase letters plus a digit, or any code
		// starting with SW, EC or WC.
		if (countryCode.equals ("GB")) {			
			switch (pc.length ()) {
				case 1 :
					if (Character.isUpperCase (pc.charAt (0))) {
						return true;
					}
					break;
				case 2 :
					if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1))) {
						return true;
					}
					break;
				case 3 :
					if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1)) && Character.isDigit (pc.charAt (2))) {
						return true;
					}					
					break;
			}			
			
			if (pc.startsWith ("SW") ||  pc.startsWith ("EC") || pc.startsWith ("WC")) {
				return true;
			}	
		}
		
		// BM accepts two uppercase letters, or two uppercase letters followed by two digits.
		if (countryCode.equals ("BM")) {
			if (pc.length () == 2) {
				if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1))) {
					return true;
				}
			}
			else {
				if (pc.length () == 4) {
					if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1)) && Character.isDigit (pc.charAt (2)) && Character.isDigit (pc.charAt (3)) ) {
						return true;
					}
				}
			}
		}

		// BN accepts a one- or two-letter uppercase code.
		if (countryCode.equals ("BN")) {
			if (pc.length () == 1) { 
				if (Character.isUpperCase (pc.charAt (0))) {
					return true;
				}
			}
			else {
				if (pc.length () == 2) {
					if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1))) {
						return true;
					}
				}
			}
		}	

		// GG, IM and JE share one rule: two uppercase letters, optionally followed by one digit.
		if (countryCode.equals ("GG") || countryCode.equals ("IM") || countryCode.equals ("JE")) {
			if (pc.length () == 2) {
				if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1))) {
					return true;
				}
			}
			else {
				if (pc.length () == 3) {
					if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1)) && Character.isDigit (pc.charAt (2)) ) {
						return true;
					}
				}
			}
		}			
		
		// MT accepts two or three uppercase letters.
		if (countryCode.equals ("MT")) {
			if (pc.length () == 2) {
				if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1))) {
					return true;
				}
			}
			else {
				if (pc.length () == 3) {
					if (Character.isUpperCase (pc.charAt (0)) && Character.isUpperCase (pc.charAt (1)) && Character.isUpperCase (pc.charAt (2)) ) {
						return true;
					}
				}
			}
		}			
		
		return false;
	}
	
	
	/**
	 * If any ancestor is flagged for use as an ancestor, is not named "all" and is known to the
	 * index, the whole lookup goes to indexer.getLocationIds and returns a copy of its list or
	 * null. Otherwise the ids found by name alone are narrowed with the ancestry.
	 */
	public List<Integer> getLocationIds (ISMLocation sMLocation, SmarterMapsResultPB result) {
		String locationName = sMLocation.getName ();
		
		List<Integer> locIds = null;
		
		List<ISMLocation> ancestryLocs = sMLocation.getAncestryLocations ();
		if (ancestryLocs != null) {
			for (int i=0; i < ancestryLocs.size (); i++) {
				ISMLocation ancestor = ancestryLocs.get (i);
				if (ancestor != null) {
					if (ancestor.isUsedAsAncestor () == false) {
						continue;
					}
					String ancestorName = ancestor.getName ();
					if (ancestorName.equals ("all")) {
						continue;
					}
					if (indexer.getLocationIdsForName (ancestorName) == null) 
						continue;
					
					List<Integer> locIds1 = indexer.getLocationIds (sMLocation);
					if (locIds1 == null || locIds1.isEmpty ()) {
						return null;
					}
					else {
						locIds = new ArrayList<Integer> ();
						locIds.addAll (locIds1);
						return locIds;
					}
				}
			}
		}
		
		locIds = indexer.getLocationIdsForName (locationName);
		if (locIds == null || locIds.isEmpty ()) {
			return locIds;
		}
		else {

			// A name that matches exactly one city returns null.
			if (locIds.size () == 1) {
				LocationEntry entry = indexer.getLocation (locIds.get (0));
				if (entry.getType () == LocationEntry.Type.CITY) {
					return null;
				}
			}			
			
			List<ISMLocation> ancestryLocations = sMLocation.getAncestryLocations ();
			if (ancestryLocations == null || ancestryLocations.isEmpty ()) 				
				return locIds;

			// If any ancestor name is unknown to the index, every candidate id is returned without
			// filtering.
			if (!isKnownAncestry (sMLocation)) {
				return locIds;
			}	
			
			boolean res = false;
			List<Integer> ancestryToRoot = getValidAncestryIds (sMLocation);
			// Status only moves to WARNING from UNKNOWN or SUCCESS, so an existing FAILURE or
			// WARNING is kept. The ancestor complaint is appended to the current ambiguity
			// message.
			if (ancestryToRoot == null) {
				if (result.getStatus () == Status.UNKNOWN || result.getStatus () == Status.SUCCESS) {
					result.setStatus (Status.WARNING);
				}
				String message = result.getAmbiguityMessage ();
				List<String> ancestorNames = new ArrayList<String> ();
				for (ISMLocation loc : ancestryLocations) {
					ancestorNames.add (loc.getName ());
				}
				message += " " + sMLocation.getName () + " has incorrect ancestors: " + ancestorNames;
				result.setWarningMessage (message);
				return locIds;
			}
			else {
				// Narrows to the first candidate whose full path equals the validated path and is
				// not a city; if none qualifies, all candidates are returned.
				for (Integer id : locIds) {
					List<Integer> idRoot = indexer.getPathToRoot (id);
					res = isIdenticalPath (ancestryToRoot, idRoot);
					if (res) {
						LocationEntry entry = indexer.getLocation (id);
						if (entry.getType () != LocationEntry.Type.CITY) {
							List<Integer> resultIds = new ArrayList<Integer> ();
							resultIds.add (id);
							return resultIds;
						}
					}
				}
			}
			
			return locIds;
		}
	}

	@Override
	public int getConfidenceLevel () {
		return this.confidenceLevel;
	}



	@Override
	public void setConfidenceLevel (int confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}



	@Override
	public JSONObject addAliases (String path) {
		return groupsAndAliases.addAliases (path);
	}



	@Override
	public JSONObject addAliases (InputStream is) {
		return groupsAndAliases.addAliases (is);
	}



	@Override
	public JSONObject addGroups (String path) {
		return groupsAndAliases.addGroups (path);
	}



	@Override
	public JSONObject addGroups (InputStream is) {
		return groupsAndAliases.addGroups (is);
	}



	@Override
	public boolean isMappable (List<ISMLocation> sMLocations) {		
		// Generic regions are rejected without generating a map; otherwise a FAILURE status in the
		// generated JSON makes the list not mappable.
		if (isGenericRegion (sMLocations)) {
			LogUtilPB.logMsg ("SmarterMaps::isMappable is false.");
			return false;
		}
		
		JSONObject map = generateSmallestRegion (sMLocations);
		if (map.get ("status").equals (SmarterMapsPB.Status.FAILURE.getName ())) {
			LogUtilPB.logMsg ("SmarterMaps::isMappable is false.");
			return false;
		}
		
		LogUtilPB.logMsg ("SmarterMaps::isMappable is true.");

		return true;
	}
	
	
	@Override
	public boolean isMappable (List<ISMLocation> sMLocations, String columnHeader) {
		// Same decision as the one-argument form; the column header is only used in the log
		// messages.
		if (isGenericRegion (sMLocations)) {
			LogUtilPB.logIsMappableMsg ("SmarterMaps::isMappable is false for ", columnHeader);
			return false;
		}
		JSONObject map = generateSmallestRegion (sMLocations);
		if (map.get ("status").equals (SmarterMapsPB.Status.FAILURE.getName ())) {
			LogUtilPB.logIsMappableMsg ("SmarterMaps::isMappable is false for ", columnHeader);
			return false;
		}
				
		LogUtilPB.logIsMappableMsg ("SmarterMaps::isMappable is true for ", columnHeader);

		return true;
	}
	
	public boolean isMappable (List<ISMLocation> sMLocations, String columnHeader, boolean useAncestor) {
		return false;
	}

	@Override
	public JSONObject addGroup (String groupName, List<String> groupElements) {
		return groupsAndAliases.addGroup (groupName, groupElements);
	}
	
	@Override
	public Map<String,List<Integer>> getGroups () {
		return groupsAndAliases.getGroups ();
	}


	public boolean isGenericRegion (List<ISMLocation> locations) {
		return indexer.isGenericRegion (locations);
	}

	


	@Override
	public JSONObject generateBoundingRegion (List<ISMLocation> sMLocations, String columnHeader, int topPercent, int bottomPercent, int leftPercent, int rightPercent) {
		return null;
	}

	/**
	 * Each type counts how many names could be that type, and one name may add to several types.
	 * The answer is only given when exactly one type covers more than half the names: with 5 names
	 * the limit is 5/2 = 2, so a type needs 3, and COUNTRY 3 with CITY 3 gives null.
	 */
	@Override
	public ISmarterMaps.LocationType getType (List<ISMLocation> locationNames) {
		if (locationNames == null || locationNames.size () == 0)
			return null;
		LocationEntry.Type[] typeList = LocationEntry.Type.values ();
		int listLength = locationNames.size ();
		int len = typeList.length;
		int[] typeCount = new int [len];
		for (int i=0; i < len; i++) {
			typeCount[i] = 0;
		}
		int maxIndex = -1;
		int maxCount = 0;
		for (ISMLocation locationName : locationNames) {
			for (int i=0; i < len; i++) {
				if (nameCanBe (typeList[i], locationName.getName ())) {
					typeCount[i]++;
					if (maxCount < typeCount[i]) {
						maxCount = typeCount[i];
						maxIndex = i;
					}
				}
			}
		}
		// Also returns null when no name matched any type, which keeps maxIndex from being used at
		// -1.
		if (maxCount <= listLength/2)
			return null;
		int moreThan50Percent = 0;
		for (int i=0; i < len; i++) {
			if (typeCount[i] > listLength/2) {
				moreThan50Percent++;
			}
		}
		if (moreThan50Percent > 1)
			return null;
		return getLocationType (typeList[maxIndex]);
	}
	

	/**
	 * Maps index types to LocationType one to one; any type not listed gives null.
	 */
	private LocationType getLocationType (LocationEntry.Type let) {
		LocationType lt = null;
		if (let == LocationEntry.Type.CONTINENT) {
			lt = LocationType.CONTINENT;
		}
		else if (let == LocationEntry.Type.SUBREGION) {
			lt = LocationType.SUBCONTINENT;
		}
		else if (let == LocationEntry.Type.COUNTRY) {
			lt = LocationType.COUNTRY;
		}
		else if (let == LocationEntry.Type.REGION) {
			lt = LocationType.COUNTRYREGION;
		}
		else if (let == LocationEntry.Type.PROVINCE) {
			lt = LocationType.PROVINCE;
		}
		else if (let == LocationEntry.Type.COUNTY) {
			lt = LocationType.COUNTY;
		}
		else if (let == LocationEntry.Type.CITY) {
			lt = LocationType.CITY;
		}
		return lt;
	}

	/**
	 * The list is matched with an empty title and the bounding-region flag false. If there is no
	 * "geojson" or its status is FAILURE, types are collected from every id of each name whose
	 * ancestry list is null; names with an ancestry list, even an empty one, are skipped.
	 * Otherwise the types of the matched ids are returned, each type once in first-seen order.
	 */
	@Override
	public List<LocationType> getTypes (List<ISMLocation> iLocations) {
		List<LocationType> result = new ArrayList<LocationType> ();		
		
		JSONObject map = generateSmallestRegion (iLocations, "", false);
		

		JSONObject geojson = (JSONObject)map.get ("geojson");
		if (geojson == null || Status.FAILURE.getName ().equals (geojson.get ("status"))) {
			for (ISMLocation iLocation : iLocations) {
				String name = iLocation.getName ();
				List<ISMLocation> ancestorLocations = iLocation.getAncestryLocations ();
				if (ancestorLocations == null) {
					List<Integer> locIds = indexer.getLocationIdsForName (name);
					if (locIds != null) {
						for (Integer locId : locIds) {
							LocationEntry entry = indexer.getLocation (locId);
							if (entry != null) {
								LocationEntry.Type type = entry.getType ();
								LocationType lType = getLocationType (type);
								if (!result.contains (lType))
									result.add (lType);
							}
						}
					}
				}
			}
			return result;
		}

		JSONArray ids = (JSONArray)geojson.get ("ids");
		// The ids are removed from the geojson object after they are read.
		geojson.remove ("ids");
		if (ids != null) {
			for (int i=0; i < ids.size (); i++) {
				Integer id = (Integer)ids.get (i);
				LocationEntry.Type type = indexer.getLocation (id).getType ();
				LocationType lType = getLocationType (type);
				if (!result.contains (lType))
					result.add (lType);
			}
		}
		
		return result;
	}
	
	
	/**
	 * True when at least one id indexed under the name has the given type; types are compared by
	 * ordinal.
	 */
	private boolean nameCanBe (LocationEntry.Type nameType, String locationName) {
		
		List<Integer> locIds = indexer.getLocationIdsForName (locationName);
		if (locIds != null && !locIds.isEmpty ()) {
			for (Integer locId : locIds) {
				LocationEntry.Type type = indexer.getLocation (locId).getType ();
				if (type.ordinal () == nameType.ordinal ())
					return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public JSONObject getShapes (List<ISMLocation> iLocations, boolean boundingRegion) {
		return null;
	}


	@Override
	public void setUseMapbox (boolean value) {
		
	}

	@Override
	public boolean getUseMapbox() {
		return useMapbox;
	}
}

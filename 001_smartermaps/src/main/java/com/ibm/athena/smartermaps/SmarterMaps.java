package com.ibm.athena.smartermaps;

import com.ibm.athena.smartermaps.model.LocationEntry;
import com.ibm.athena.smartermaps.model.LocationIndexer;
import com.ibm.athena.smartermaps.model.MapIndexer;
import com.ibm.athena.smartermaps.util.MapsUtilities;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * This class does the work of converting a list of location names into 
 * a JSON object containing the smallest possible map region that contains 
 * all the locations and no more.
 * There are also methods for getting the types of locations in a list of names
 * and the type of the smallest location that contains all the locations.
 */
public class SmarterMaps implements ISmarterMaps {  
    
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
    public static final String WESTBANK = "West Bank";
    public static final String WEST_BANK = "West Bank";

    public static final String EASTERN_ASIA = "Eastern Asia";
	  
    private static final String DOMAIN_NAME = "DOMAIN_NAME";
    
    /**
     * One indexer instance is shared by every SmarterMaps object, so settings pushed into it, such
     * as the Mapbox flag, apply to all of them.
     */
    private final static LocationIndexer indexer = LocationIndexer.getInstance();
    
    /**
     * Compared with a truncated integer percentage of matched names, so with 80, four of five
     * names (80) pass and three of four (75) fail.
     */
    private int confidenceLevel = 80;  // min pcent matches for a valid result
    private boolean useMapbox = false;
    /**
     * Filled once from the properties and passed to the path, group and merge lookups, so the
     * chosen precedences shape every result of this instance.
     */
    private List<LocationIndexer.DisputedTerritories> dTerritories = new ArrayList<LocationIndexer.DisputedTerritories>();
    
    private String m_domainName;
    private Properties m_properties = new Properties();
    
    private BoundingRegion boundingRegionUnit = null;
    private DisputedTerritoriesUnit disputedUnit = null;
    private GroupsAndAliases groupsAndAliases = null;
    
    /** 
     * This constructor does not use the properties file
     */
    public SmarterMaps() {   
        boundingRegionUnit = new BoundingRegion();
        disputedUnit = new DisputedTerritoriesUnit();
        groupsAndAliases = new GroupsAndAliases();
    }
    
    /**
     * Constructor initialized to use the properties file for Disputed Territories
     * and the Bounding Region values.
     * @param _properties
     */
    public SmarterMaps(Properties _properties) {
    	// Must run first so the three units exist before properties are applied to them.
    	this();
        m_properties = _properties;  
        // Also reads the domain name; the no-argument constructor leaves it null, so a fully
        // unmatched list always fails.
        setDisputedTerritoriesList();
        boundingRegionUnit.setProperties(m_properties);
    }
    
    /** 
     * Find the smallest region that contains all of the specified locations.
     * @param iLocations the list of locations to be contained in the smallest map area
     * @return JSON object containing bounding region in GeoJSON format
     */
    @Override
    public JSONObject generateSmallestRegion(List<ISMLocation> iLocations) {
    	return generateSmallestRegion(iLocations, null);
	}
    
    /**
     * Find the smallest region that contains all the specified locations and return it in GeoJSON format.
     * @param iLocations the list of locations to be contained in the smallest map area
     * @param title the name of the set of locations
     * @return the JSON object containing bounding region in GeoJSON format
     */
    @Override
    public JSONObject generateSmallestRegion(List<ISMLocation> iLocations, String title) {
      // Without bounding-region mode the smallest region is returned with its internal "ids" list
      // removed; otherwise the bounding-region path is taken.
      if (!this.boundingRegionUnit.isBoundingRegion()) {
        JSONObject map = generateSmallestRegion(iLocations, title, false);
        
        JSONObject geojson = (JSONObject)map.get("geojson");
        // Failure results carry no usable geojson, so they are passed back untouched.
        if (geojson == null || Status.FAILURE.getName().equals(geojson.get("status"))) {
          return map;
        }
        geojson.remove("ids");
        return map;
      }

      return generateBoundingRegion(iLocations, title);
    }
    
    /**
     * Find the smallest region that contains all the specified locations and return it in GeoJSON format.
     * @param iLocations the list of locations to be contained in the smallest map area
     * @param title the name of the set of locations
     * @param boundingRegionFlag whether or not a bounding region is required
     * @return the JSON object containing bounding region in GeoJSON format
     */
    public JSONObject generateSmallestRegion(List<ISMLocation> iLocations,
            String title, boolean boundingRegionFlag) {
        
        try {
            if (iLocations == null) {
                SmarterMapsResult result = new SmarterMapsResult();
                result.setStatus(Status.FAILURE);
                result.setFailureMessage("Null location list"); 
                return result.convertToJSON();
            }
            
            // Reassigned so every later check, including the single-Russia test, sees the
            // de-duplicated list.
            iLocations = removeDuplicates(iLocations);
            
            SmarterMapsResult resultingMap = 
                    getResultingMap(iLocations, title, boundingRegionFlag);
                        
            if (resultingMap.getStatus() ==  Status.FAILURE) {
                return resultingMap.convertToJSON();
            }
            
            JSONObject geoJSON = null;
            // if only get back europe and Russia is in list then look through all the 
            // polygons and get this one and get the coordinates for Russia only
            if (!boundingRegionFlag && (resultingMap.getMapName().equals("Eastern Europe") || 
            		resultingMap.getMapName().equals("Europe"))) {            
                                
               geoJSON = resultingMap.getGeoJSON();
               // A lone Russia would otherwise show only the part held in the Europe map, so its
               // geometry is replaced by the world map's Russia.
               if ((iLocations.size() == 1) && (iLocations.get(0).getName().equals("Russia"))) {
                  // get feature for Russia in Smartermaps geojson 
                  // get IDs for Russia
                  List<Integer>locIds = indexer.getLocationIds("Russia");                   
                  // The first id for the name is taken; if Russia is not indexed this throws and
                  // the outer catch turns it into a failure result.
                  LocationEntry entryRussia = indexer.getLocation(locIds.get(0));                  
                  // get feature for Russia in europe
                  JSONObject featureRussiaEurope = indexer.getFeatureForName(geoJSON, entryRussia);        

                  
                  // get the geojson for the whole world in order to get Russia
                  // put it into the Russia featureEurope object 
                  String jsonWorldString  = indexer.getLocation(1).getGeoJSON();
                  JSONObject jsonWorld = null;
                  try {
                  	jsonWorld = JSONObject.parse(jsonWorldString);
                  }
                  catch (IOException e) {
                	  // If the world geojson can't be parsed, the Europe map is returned as it
                	  // stands.
                	  return resultingMap.convertToJSON();
                  }

                  // get Russia in world
                  JSONObject featureRussiaWorld = indexer.getFeatureForName(jsonWorld, entryRussia);

                  // overwrite with the whole world's Russia               
                  featureRussiaEurope.put("geometry", featureRussiaWorld.get("geometry"));
                  
                  // This return and the bounding-region return below skip the disputed-territory
                  // pass at the end.
                  return resultingMap.convertToJSON();
               }
               
               // Get IDs for Russia
               List<Integer>ids = indexer.getLocationIds("Russia");
               LocationEntry entry = indexer.getLocation(ids.get(0));
               
               // check to see whether Russia is in the iLocations list
               boolean withRussia = false;
               for (ISMLocation sMLocation : iLocations) {
   				   // A name or any alias of Russia counts as Russia.
   				   if (indexer.equalsNameOrAlias(sMLocation.getName(), entry)) {
   			         withRussia = true;
   			         break;
   				   }
               }
               if (!withRussia) {
                   // run generateBoundingRegion so don't get ocean polygon
            	   return performGenerateBoundingRegion(iLocations, resultingMap.convertToJSON());
               }
            }	
            
            // Disputed territories are applied to the converted JSON, after all region choices are
            // made.
            geoJSON = resultingMap.convertToJSON();
            
            if (geoJSON != null)
               this.disputedUnit.processDisputedTerritories(geoJSON, dTerritories);

            return geoJSON;
            
        }
        catch (Exception e) {
            // Any exception ends in a JSON result built from a fresh result object instead of
            // reaching the caller.
            SmarterMapsResult result = new SmarterMapsResult();
            LogUtil.logException(e, "SmarterMaps::SmarterMaps::generateSmallestRegion(): ", result);
            return result.convertToJSON();
        }
                    
    }
        
    /**
     * Remove duplicate valued locations from a list of locations
     * @param iLocations
     * @return list of unique locations 
     */
    public List<ISMLocation> removeDuplicates(List<ISMLocation> iLocations) {

        // add to arraylist
        List<ISMLocation> resultList = new ArrayList<ISMLocation>();
        
        // add all elements to the new set (members are unique)
        Set<ISMLocation> resultSet = new HashSet<ISMLocation>();
        // Equality comes from the ISMLocation implementation; the returned order follows the
        // HashSet, not the input.
        resultSet.addAll(iLocations);
        
        // add all elements to the list
        resultList.addAll(resultSet);
        return resultList;

    }
    
    /**
     * Find the bounding region that contains all the specified locations and return it in GeoJSON format.
     * @param sMLocations the list of locations to be contained in the bounding region area
     * @return the JSON object containing bounding region in GeoJSON format
     */
    @Override
    public JSONObject generateBoundingRegion(List<ISMLocation> sMLocations) {
        return generateBoundingRegion(sMLocations, null);
    }
    
    /**
     * Find the bounding region that contains all the specified locations and return it in GeoJSON format.
     * @param sMLocations the list of locations to be contained in the bounding region area
     * @param title the name of the set of locations
     * @return the JSON object containing bounding region in GeoJSON format
     */
    @Override
    public JSONObject generateBoundingRegion(List<ISMLocation> sMLocations,
            String title) {
        try {
            boolean boundingFlag = true;
            JSONObject smallestRegion = generateSmallestRegion(sMLocations, title, boundingFlag);
            
            // Status is read back as its string name from the JSON; a missing status is treated
            // like failure.
            String status = (String)smallestRegion.get("status");
            if (status == null || status.equals(Status.FAILURE.getName())) {
                return smallestRegion;
            }
                        
            JSONObject geojson = (JSONObject)smallestRegion.get("geojson");
            if (geojson == null || Status.FAILURE.getName().equals(geojson.get("status")))
                return smallestRegion;

            // Both internal id lists are removed before the box is computed, so neither reaches
            // the caller.
            geojson.remove("ids");
            geojson.remove("locIds");

            smallestRegion = performGenerateBoundingRegion(sMLocations, smallestRegion);
            
            return smallestRegion;
        } 
        catch (Exception e) {
            SmarterMapsResult result = new SmarterMapsResult();
            LogUtil.logException(e, "SmarterMaps::generateBoundingRegion(): ", result);
            return result.convertToJSON();
        }
    }
    
    /**
     * Find the bounding region that contains all the specified locations and return it in GeoJSON format.
     * @param sMLocations the list of locations to be contained in the bounding region area
     * @param topPercent adjustment to the top of the bounding box
     * @param bottomPercent adjustment to the bottom of the bounding box
     * @param leftPercent adjustment to the left of the bounding box
     * @param rightPercent adjustment to the right of the bounding box
     * @return the JSON object containing bounding region in GeoJSON format
     */
    @Override
    public JSONObject generateBoundingRegion(List<ISMLocation> sMLocations,
            int topPercent, int bottomPercent, int leftPercent, int rightPercent) {
        return generateBoundingRegion(sMLocations, null, topPercent, bottomPercent, leftPercent, rightPercent);
    }

    /**
     * Compute the bounding region for the given smallest region, adjusted by the given margins.
     * @param sMLocations the list of locations to be contained in the bounding region area
     * @param smallestRegion the smallest region containing the locations
     * @param topPercent adjustment to the top of the bounding box
     * @param bottomPercent adjustment to the bottom of the bounding box
     * @param leftPercent adjustment to the left of the bounding box
     * @param rightPercent adjustment to the right of the bounding box
     * @return the JSON object containing bounding region in GeoJSON format
     */
    private JSONObject performGenerateBoundingRegion(List<ISMLocation> sMLocations,
            JSONObject smallestRegion, int topPercent, int bottomPercent, int leftPercent, int rightPercent) {
        try {
            // On exception the object passed in is marked as failed and returned, so the caller
            // still gets the smallest-region fields next to the failure message.
            smallestRegion = this.boundingRegionUnit.generateBoundingRegion(sMLocations, smallestRegion, topPercent,
                    bottomPercent, leftPercent, rightPercent);
        }
        catch (Exception e) {
            smallestRegion.put("status", Status.FAILURE.getName());
            smallestRegion.put("failureMessage", e.getMessage());       
        }
        
        return smallestRegion;
    }
    
    private JSONObject performGenerateBoundingRegion(List<ISMLocation> iLocations,
            JSONObject smallestRegion) {
        try {
            smallestRegion = this.boundingRegionUnit.generateBoundingRegion(iLocations, smallestRegion);
        }
        catch (Exception e) {
            smallestRegion.put("status", Status.FAILURE.getName());
            smallestRegion.put("failureMessage", e.getMessage());       
        }
        
        return smallestRegion;
    }

    /**
     * Check that all the parents of a location match parents of locations in the LocationIndexer.
     * @param iLocation
     * @return true if element is in the list of valid values, false if it is not in the list
     */
    private boolean isKnownAncestry(ISMLocation iLocation) {
        // Precondition: the list is non-null. An empty list yields true; a single ancestor name
        // unknown to the indexer yields false.
        List<ISMLocation> ancestryList = iLocation.getAncestryLocations();
        for (ISMLocation location : ancestryList) {
            List<Integer> ids = indexer.getLocationIds(location.getName());
            if (ids != null && !ids.isEmpty())
                continue;
            return false;
        }
        return true;
    }
        
    /**
     * Find the path to the root for a match of the location whose ancestors match the given ancestry
     * @param iLocation the location with its list of ancestors
     * @param dTerritories the list of DisputedTerritories values to be applied
     * @return the list of node indices to the root of the tree represented by LocationIndexer, or null if none match
     */
    private List<Integer> getValidAncestryIds(ISMLocation iLocation, List<LocationIndexer.DisputedTerritories> dTerritories) {
   	    // The ancestry list is consumed from its last entry backwards while the path is walked
   	    // from index 0, leaving out its final element. With ancestors [A, B], B must be found on
   	    // the path before A.
   	    List<Integer> ancestryIds;
        List<ISMLocation> ancestryList = iLocation.getAncestryLocations();
	    List<Integer> ids = indexer.getLocationIds(iLocation.getName());
	    for (Integer id : ids) {
	    	ancestryIds = indexer.getPathToRoot(id, dTerritories);
	    	// Needs a non-empty ancestry list, otherwise get(nbMatches - 1) asks for index -1; the
	    	// caller returns before this when the list is empty.
	    	int nbMatches = ancestryList.size();
                  for (int i=0 ; i < (ancestryIds.size()-1) ; i++) {
                         Integer ancestryId = ancestryIds.get(i); 
                         String ancestryName = ancestryList.get(nbMatches - 1).getName();
			 List<Integer> curLocationIds = indexer.getLocationIds(ancestryName);
			 // A path entry that doesn't belong to the current ancestor name is skipped, so levels
			 // not named in the ancestry are allowed in between.
			 if (curLocationIds.contains(ancestryId)) {
			     if (--nbMatches == 0) {
				 return ancestryIds;
			     }
			 }
		}
	}
	// Null when no candidate's path contains all the ancestors in order.
	return null;
    }

    /**
     * Compare two lists of indices representing two different parental hierarchies for
     * a location
     * @param ancestryIds the indices of the first parental hierarchy
     * @param curIds the indices of the second parental hierarchy
     * @return <code>true</code> if the lists are equal
     */
    private boolean isIdenticalPath(List<Integer> ancestryIds, List<Integer> curIds) {

    	// Paths are equal only with the same length and the same ids position by position.
    	if (ancestryIds.size() != curIds.size()) {
    		return false;
    	}
    	
    	for (int i=0;i<curIds.size();i++) {
    		// Objects.equals compares Integer values; == would compare boxed references and could
    		// fail for equal ids such as 1000 held in two objects.
    		if (!Objects.equals(ancestryIds.get(i), curIds.get(i))) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Attempts to match the supplied list of location names against the location 
     * names in the LocationIndexer and identify the smallest map region on the
     * world map that contains all the locations in the list and no more. Sets error state
     * if any location names don't match.
     * @param iLocationsInit the list of location names
     * @param title the "columnTitle" attribute from the filter
     * @param boundingRegion whether or not a bounding region is required
     * @return SmarterMapResult containing the map or an error state
     */
    private SmarterMapsResult getResultingMap(List<ISMLocation> iLocationsInit,
            String title, boolean boundingRegion) {
        
        SmarterMapsResult result = new SmarterMapsResult();

    	List<ISMLocation> allLocations = new ArrayList<ISMLocation>();
        List<String> matchedLocationNames = new ArrayList<String>();
        // Group names are looked up by the exact input name.
        Map<String, List<Integer>> groups = getGroups();

        // get unique locations with parents and group elements and all other locations
        for (ISMLocation sMLocation : iLocationsInit) {
    	   String name = sMLocation.getName();

    	   List<Integer> elements = groups.get(name);
    	   if (elements == null || elements.isEmpty()) {
	           allLocations.add(sMLocation);
               continue;
		   }

	       // process group members

		   for (int i=0;i<elements.size();i++) {
	   	 	  LocationEntry entry = indexer.getLocation(elements.get(i));
	   	 	  String elementName = entry.getName();
	
	   	 	  Integer parentId = entry.getFirstParentId();
	   	 	  String parentName = indexer.getLocation(parentId).getName();
		
	   	 	  List<ISMLocation> ancestryList = new ArrayList<ISMLocation>();
	   	 	  ancestryList.add(new SMLocation(parentName));
	   	 	  ISMLocation iLocation = new SMLocation(elementName, ancestryList);

	   	 	  allLocations.add(iLocation);
		   }        
        }
        
        // map number of matching locations -- if don't match a minimum 
        // percentage, then return failure. if one of the matches is ambiguous
        // then this must be flagged in the result as well.
        
        int unmatchedCount = 0;

        for (ISMLocation sMLocation : allLocations) {

            String name = sMLocation.getName();
            List<Integer> ids = getLocationIds(sMLocation, result);

            // A null or empty id list counts against the match percentage; names matching only a
            // city arrive here as null.
            if ((ids == null || ids.size() == 0)) { 
                result.addUnmatchedName(sMLocation.getName());
                unmatchedCount++;
            }
            else  {
                matchedLocationNames.add(name);
                
                Integer id = null;
                // Only a single id is recorded as unique; several ids mark the name ambiguous and
                // it is added to the map with a null id.
                if (ids.size() == 1) {
                    id = ids.get(0);
                    result.addUniqueLocation(id, name);
                }
                else {
                    result.addAmbiguousNames(name);
                }
                result.addToMap(sMLocation, id);                    
            }
        }
                
        // if all locations are unmatching, check the non-map indexers
        
        boolean stop = processUnmatchedLocations(result, allLocations, unmatchedCount);
        // A true result means the status and message are already final.
        if (stop)
            return result;
        
        // get geojson from matching locations

        result.resolveGeoJSON(dTerritories, boundingRegion);
        JSONObject gj = result.getGeoJSON();
        
        // Group merging and the ambiguity message are skipped when the geojson reports errors.
        if ((gj != null) && (gj.get("errors") == null)) {
            gj = resolveGroups(gj);
            result.setGeoJSON(gj);
            result.setAmbiguityMessage(createAmbiguityMessage(result));
        }
                
        // Status is settled last, after warnings set during id lookup and the steps above.
        result.updateStatus();
        
        return result;        
    }

    /**
     * - process unmatched locations (i.e. check the non-map indexers)
     * @param result
     * @param iLocations
     * @param unmatchedCount
     * @return whether to stop processing (true) or continue processing (false)
     */
    private boolean processUnmatchedLocations(SmarterMapsResult result, 
            List<ISMLocation> iLocations, int unmatchedCount) {
        int nbLocations = iLocations.size();

        // An empty list also lands here, with both counts zero.
        if (unmatchedCount == nbLocations) {
            // The non-map indexers are tried only when the domain name from the properties is
            // "WhiteSox", in any letter case.
            if (m_domainName == null || !m_domainName.equalsIgnoreCase("WhiteSox")) {
                result.setStatus(Status.FAILURE);
                result.setFailureMessage("None of the locations match");
                return true;
            }
            List<MapIndexer> indexes = MapIndexer.getNonMapIndexers();
            int nbUnmatched = 0;
            
            for (MapIndexer index : indexes) {
                Map<Integer, String> locations = index.getLocations();
                for (ISMLocation location : iLocations) {
                    String name = location.getName();
                    // Names are compared after removeExtraWS, as exact values of the indexer's
                    // map.
                    name = MapsUtilities.removeExtraWS(name);
                    if (!locations.containsValue(name))
                        nbUnmatched++;
                }
                // Integer percentage of names found in this indexer, e.g. 2 of 3 found gives 66.
                int level = (100*(nbLocations-nbUnmatched))/nbLocations;
                // The non-map indexers have a threshold of their own, 20; the instance's confidence
                // level stays as it is.
                int nonMapConfidenceLevel = 20;
                // The first indexer above the threshold wins; later indexers are not checked.
                if (level > nonMapConfidenceLevel) {          
                    result.setGeoJSON(index.getGeoJSON());
                    result.setStatus(Status.SUCCESS);
                    result.setMapName("WhiteSox");
                    return true;
                }
                // Each indexer is scored on its own.
                nbUnmatched = 0;
            }
        }
        else {
            // E.g. 10 names with 3 unmatched gives 70, a failure at the default of 80; a level
            // equal to the threshold passes.
            int level = (100*(nbLocations-unmatchedCount))/nbLocations;
            if (level < confidenceLevel) {
                result.setStatus(Status.FAILURE);
                result.setFailureMessage("Less than " + confidenceLevel 
                        + "% of the locations match."
                        + " \nUnmatched Locations:" + result.getUnmatchedNames());
                return true;
            }
        }
        return false;
    }
             
    /**
     * Get the id of a location given its name and (optionally) a list of ancestors
     * @param sMLocation the location name and list of ancestors (if optional parameter is supplied)
     * @param result used to store errors and warnings. (Generally passed by the calling method.)  
     * @return the id's of the matching location(s).
     */
    public List<Integer> getLocationIds(ISMLocation sMLocation, SmarterMapsResult result) {
        String locationName = sMLocation.getName();
        List<Integer> locIds = null;    //list to hold all matching location IDs
        
        // Step 1: Namespace is available -- see if exists in that namespace
                
        List<ISMLocation> ancestryLocs = sMLocation.getAncestryLocations();
        // Step 1 is decided by the first ancestor that is marked for use, is not "all" and is
        // known to the indexer; the lookup ends there with its matches or null.
        if (ancestryLocs != null) {
          String name = locationName;
          for (int i = 0; i < ancestryLocs.size(); i++) {
            ISMLocation ancestor = ancestryLocs.get(i);
            if (ancestor != null && ancestor.isUsedAsAncestor()) {
              String ancestorName = ancestor.getName();
              // "all" acts as a wildcard, and only a null id list marks an ancestor as unknown
              // here.
              if (ancestorName.equals("all") || indexer.getLocationIds(ancestorName) == null) {
                continue;
              }

              List<Integer> locIds1 = this.indexer.getLocationIdsWithAncestor(name, ancestorName);
              if ((locIds1 != null) && (!locIds1.isEmpty())) {
                locIds = new ArrayList<Integer>();
                locIds.addAll(locIds1);

                name = ancestorName;
                return locIds;
              }

              // A null return makes the location count as unmatched even if the bare name exists.
              return null;
            }
          }
        }
                
        locIds = indexer.getLocationIds(locationName);
        if (locIds == null || locIds.isEmpty()) {
        	return locIds;
        }
        
        // check whether is city, and if so return null no matter how many matches
		// there are as we don't match cities
        
        if (locIds.size() == 1) {
           LocationEntry entry = indexer.getLocation(locIds.get(0));
           if (entry.getType() == LocationEntry.Type.CITY) {
        	   return null;
           }
        }

        // Step 2: does location have any ancestors
        
        List<ISMLocation> ancestryLocations = sMLocation.getAncestryLocations();
        if (ancestryLocations == null || ancestryLocations.isEmpty()) {
        	return locIds;
        }
        
        // Step 3: verify the ancestry locations are at least known to the indexer

        if (!isKnownAncestry(sMLocation)) {
           return locIds;  //return everything when ancestry of elements matches nothing
        }
        
        //Step 4: see if exists under the ancestors otherwise -- 
        // return all matches and issue a warning

        boolean res = false;
		List<Integer> ancestryToRoot = getValidAncestryIds(sMLocation, dTerritories);
		// Known ancestors that fit no candidate path produce a warning but still return every
		// match.
		if (ancestryToRoot == null) {	
		   // FAILURE is never downgraded to WARNING.
		   if (result.getStatus() == Status.UNKNOWN || result.getStatus() == Status.SUCCESS) {
	  		   result.setStatus(Status.WARNING);
	   	   }
		   String message = result.getAmbiguityMessage();
		   List<String> ancestorNames = new ArrayList<String>();
		   for (ISMLocation loc : ancestryLocations)
		      ancestorNames.add(loc.getName());
		   // Appended to the existing ambiguity message text, so earlier text is kept.
		   message += " " + sMLocation.getName() + " has incorrect ancestors: " + ancestorNames;
		   result.setWarningMessage(message);			  
		   return locIds;		
		}
				
        // Only a candidate whose full path to the root equals the validated path, and which is not
        // a city, is returned on its own.
        for (Integer id : locIds) {
    	   List<Integer> idRoot = indexer.getPathToRoot(id, dTerritories);
           res = isIdenticalPath(ancestryToRoot, idRoot);
           if (res) {
                if (indexer.getLocation(id).getType() != LocationEntry.Type.CITY) {
                	List<Integer> resultIds = new ArrayList<Integer>();
                	resultIds.add(id);
                	return resultIds;
                }
           }
		}

        //Step 5: didn't match exactly but at least return all matches
        
        return locIds;
    }
    
    /**
     * Resolves groups by removing element values and inserting group name and
     * combines the polygons for each of the repective elements and create a
     * single polygon for a group.
     * @param gj
     * @return gj
     */
    private JSONObject resolveGroups(JSONObject gj) {
        // Every registered group is merged, including groups not named in the input.
        Map<String, List<Integer>> groups = getGroups();
        if (groups != null) {
          Set<String> groupNames = groups.keySet();

          for (String groupName : groupNames) {
            List<Integer> ids = groups.get(groupName);
            gj = this.indexer.mergePolygons(gj, groupName, ids, dTerritories);
          }
        }
        
        return gj;
    }
    
    /**
     * The names, not the constants, appear in the JSON "status" field and are what callers
     * compare.
     */
    public enum Status {
        SUCCESS("OK"),
        FAILURE("Fail"),
        WARNING("Warning"),
        UNKNOWN("Unknown");
        
        private final String name;
        
        Status(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
    }

    /**
     * Gets the threshold for accepting matches for SMARTERMAPS
     * @return the level as an integer
     */
    @Override
    public int getConfidenceLevel() {
        return confidenceLevel;
    }

    /**
     * Sets the threshold for accepting matches for SMARTERMAPS
     * @param confidenceLevel the new threshold level
     */
    @Override
    public void setConfidenceLevel(int confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    /**
     * Reads aliases from a file and adds them to the aliases Map
     * @param path the name of the file containing the JSON for the aliases
     * @return a JSON object that describes how many locations were entered and any errors encountered
     */
    @Override
    public JSONObject addAliases(String path) {
        return this.groupsAndAliases.addAliases(path);
    }

    /**
     * Reads aliases from the supplied input stream and adds them to the aliases Map 
     * @param is the input stream containing the JSON for the aliases
     * @return a JSON object that describes the how many aliases were entered and any errors encountered
     */
    @Override
    public JSONObject addAliases(InputStream is) {
        return this.groupsAndAliases.addAliases(is);
    }

    /**
     * Reads groups from a file containing a JSON object and adds them to the groups Map
     * @param path the name of the file containing the JSON for the groups
     * @return a JSON object that describes how many locations were entered and any errors encountered
     */
    @Override
    public JSONObject addGroups(String path) {
        return this.groupsAndAliases.addGroups(path, this.dTerritories);
    }

    /**
     * Reads groups from a supplied input stream and adds them to the groups Map.
     * @param is the input stream containing the JSON for the groups
     * @return a JSON object that describes the how many groups were entered and any errors encountered
     */
    @Override
    public JSONObject addGroups(InputStream is) {
        return this.groupsAndAliases.addGroups(is, this.dTerritories);
    }

    /**
     * Determines whether the list of locations can be mapped without any errors or conflicts
     * @param sMLocations the list of locations
     * @return <code>true</code> if all the locations can be mapped without error and uniquely
     */
    @Override
    public boolean isMappable(List<ISMLocation> sMLocations) {
    	// Generic regions are rejected before any map is built.
    	if (isGenericRegion(sMLocations)) {
            LogUtil.logMsg("SmarterMaps::isMappable is false.");
            return false;
    	}
    	
        JSONObject map = generateSmallestRegion(sMLocations);
        // Only FAILURE makes a list unmappable; WARNING results count as mappable.
        if (map.get("status").equals(Status.FAILURE.getName())) {
            LogUtil.logMsg("SmarterMaps::isMappable is false.");
            return false;
        }
        LogUtil.logMsg("SmarterMaps::isMappable is true.");
        return true;
    }
    
    /**
     * Determines whether the list of locations can be mapped without any errors or conflicts
     * @param sMLocations the list of locations
     * @param columnHeader the column header used in the log message
     * @return <code>true</code> if all the locations can be mapped without error and uniquely
     */
    @Override
    public boolean isMappable(List<ISMLocation> sMLocations, String columnHeader) {
    	if (isGenericRegion(sMLocations)) {
            LogUtil.logIsMappableMsg("SmarterMaps::isMappable is false for ", columnHeader);
            return false;
    	}
    	
        JSONObject map = generateSmallestRegion(sMLocations);
        if (map.get("status").equals(Status.FAILURE.getName())) {
            LogUtil.logIsMappableMsg("SmarterMaps::isMappable is false for ", columnHeader);            
            return false;
        }
        LogUtil.logIsMappableMsg("SmarterMaps::isMappable is true for ", columnHeader);
        return true;
    }
    
    /**
     * Always returns <code>false</code>.
     * @param sMLocations the list of locations
     * @return <code>false</code>
     */
    public boolean isMappable(List<ISMLocation> sMLocations, 
            String columnHeader, boolean useAncestor) {
    	return false;  // not yet implemented
    }

    /**
     * Adds a group to the Map of groups
     * @param groupName the name of the group
     * @param list the list of elements in the group
     * @return a JSON object describing the number of elements in the group and any errors encountered
     */
    @Override
    public JSONObject addGroup(String groupName, List<String> list) {
        return this.groupsAndAliases.addGroup(groupName, list, dTerritories);
    }

    /**
     * Get the Map containing all the groups.
     * @return the Map of group names to the ids of their elements
     */
    @Override
    public Map<String, List<Integer>> getGroups() {
        return this.groupsAndAliases.getGroups();
    }
    
    /**
     * Reads the precedence properties and builds the list of disputed territories
     * to be applied, and reads the domain name.
     */
    private void setDisputedTerritoriesList() {
        // Null or empty properties leave the list empty and the domain name unset. Entries are
        // appended, so the list is built only once, from the constructor.
        if (m_properties != null && !m_properties.isEmpty()) {
            String string = (String)this.m_properties.get(CHINA_TAIWAN_PROPERTY);
            if (string != null) {
                // Values match in any letter case; any other value adds nothing, and each property
                // adds at most one precedence.
                if (string.equalsIgnoreCase(CHINA))
                    dTerritories.add(LocationIndexer.DisputedTerritories.ChinaPrecedence);
                else if (string.equalsIgnoreCase(TAIWAN))
                    dTerritories.add(LocationIndexer.DisputedTerritories.TaiwanPrecedence);
            }
            string = (String)this.m_properties.get(INDIA_PAKISTAN_PROPERTY);
            if (string != null) {
                if (string.equalsIgnoreCase(INDIA))
                    dTerritories.add(LocationIndexer.DisputedTerritories.IndiaPrecedence);
                else if (string.equalsIgnoreCase(PAKISTAN))
                    dTerritories.add(LocationIndexer.DisputedTerritories.PakistanPrecedence);
            }
            string = (String)this.m_properties.get(ISRAEL_WEST_BANK_PROPERTY);
            if (string != null) {
               if (string.equalsIgnoreCase(ISRAEL))
                  dTerritories.add(LocationIndexer.DisputedTerritories.IsraelPrecedence);
               else if (string.equalsIgnoreCase(WEST_BANK))
                  dTerritories.add(LocationIndexer.DisputedTerritories.WestBankPrecedence);
            }   
            
            string = (String)this.m_properties.get(DOMAIN_NAME);
            if (string != null) {
                m_domainName = string;
            }
        }
    }
    
    public boolean isGenericRegion(List<ISMLocation>locations) {
    	return indexer.isGenericRegion(locations);
    }

    @Override
    public JSONObject generateBoundingRegion(List<ISMLocation> sMLocations,
            String columnHeader, int topPercent, int bottomPercent, int leftPercent, int rightPercent) {

        try {
            boolean boundingFlag = true;
            JSONObject smallestRegion = generateSmallestRegion(sMLocations, columnHeader, boundingFlag);
            String status = (String)smallestRegion.get("status");
            if (status == null || status.equals(Status.FAILURE.getName())) {
                return smallestRegion;
            }
            
            JSONObject geojson = (JSONObject)smallestRegion.get("geojson");
            if (geojson == null || Status.FAILURE.getName().equals(geojson.get("status")))
                return smallestRegion;

            // Only "ids" is removed on this path.
            geojson.remove("ids");
            smallestRegion = performGenerateBoundingRegion(sMLocations, smallestRegion, 
                    topPercent, bottomPercent, leftPercent, rightPercent);
            
            return smallestRegion;
        } 
        catch (Exception e) {
            SmarterMapsResult result = new SmarterMapsResult();
            LogUtil.logException(e, "SmarterMaps::generateBoundingRegion(): ", result);
            // Unlike the other overloads, status and message are set explicitly here.
            result.setStatus(Status.FAILURE);
            result.setFailureMessage("Exception in generateBoundingRegion(): " + e.getMessage());
            return result.convertToJSON();
        }
    }
    
    @Override
    public LocationType getType(List<ISMLocation> locationNames) {
    	// Null or empty input gives null, meaning no type.
    	if ((locationNames == null) || (locationNames.size() == 0)) {
    		return null;
    	}
    	LocationEntry.Type[] typeList = LocationEntry.Type.values();
    	int listLength = locationNames.size();
    	int len = typeList.length;
    	int[] typeCount = new int[len];
    	for (int i=0; i<len; i++)
    		typeCount[i] = 0;
    	
    	int maxIndex = -1;
    	int maxCount = 0;
    	for (ISMLocation locationName : locationNames) {
    		for (int i=0;i<len;i++) {
    		   // One name can count toward several types when its matches differ in type.
    		   if (nameCanBe(typeList[i], locationName.getName())) {
    			  typeCount[i]++;
    			  // Strict < keeps the earliest type in enum order on ties.
    			  if (maxCount < typeCount[i]) {
    				  maxCount = typeCount[i];
    				  maxIndex = i;
    			  }
    		   }
    		}
    	}
    	
    	// More than half is required: for 5 names listLength/2 is 2, so 3 are needed; for 4 names
    	// also 3.
    	if (maxCount <= listLength/2) {
    		return null;
    	}
    	
    	// look for another with number more than 50%
    	
    	int moreThan50Percent = 0;
    	for (int i=0; i<len; i++) {
    		if (typeCount[i] > listLength/2)
    			moreThan50Percent++;
    	}
    	// Two types both above half leave the answer ambiguous.
    	if (moreThan50Percent > 1) {
    		return null;  // ambiguous
    	}
    	
    	return getLocationType(typeList[maxIndex]);
    }
    
    /**
     * Types without a branch map to null.
     */
    private LocationType getLocationType(LocationEntry.Type let) {
    	ISmarterMaps.LocationType lt = null;

		if (let == LocationEntry.Type.CONTINENT) {
		   lt = ISmarterMaps.LocationType.CONTINENT; // type CONTINENT
		}
		else if (let == LocationEntry.Type.SUBREGION) {
		   lt = ISmarterMaps.LocationType.SUBCONTINENT;  // type SUBCONTINENT
        }
		else if (let == LocationEntry.Type.COUNTRY) {
		   lt = ISmarterMaps.LocationType.COUNTRY; // type COUNTRY
		}
		else if (let == LocationEntry.Type.REGION) {
		   lt = ISmarterMaps.LocationType.COUNTRYREGION; // type REGION
		}
		else if (let == LocationEntry.Type.PROVINCE) {
		   lt = ISmarterMaps.LocationType.PROVINCE; // type PROVINCE
		}
		else if (let == LocationEntry.Type.COUNTY) {
		   lt = ISmarterMaps.LocationType.COUNTY; // type COUNTY
		}
		else if (let == LocationEntry.Type.CITY) {
		   lt = ISmarterMaps.LocationType.CITY; // type CITY
		}
    	return lt;
    }
    
    @Override
    public List<ISmarterMaps.LocationType> getTypes(List<ISMLocation> iLocations) {
       List<ISmarterMaps.LocationType> result = new ArrayList<ISmarterMaps.LocationType>();
    	
       // favor return in SmarterMaps ids as resolved
       String title = "";
       // The three-argument overload is used so the resolved "ids" survive into this result.
       JSONObject map = generateSmallestRegion(iLocations, title, false);
       JSONObject geojson = (JSONObject)map.get("geojson");
       if (geojson != null && !Status.FAILURE.getName().equals(geojson.get("status"))) {
         // Types come from the resolved ids; a null type may appear once, for entry types with no
         // mapping.
         JSONArray ids = (JSONArray)geojson.get("ids");
         geojson.remove("ids");
         if (ids != null) {
           for (int i=0; i<ids.size(); i++) {
              Integer id = (Integer)ids.get(i);
              LocationEntry.Type type = indexer.getLocation(id).getType();
              LocationType lType = getLocationType(type);
              if (!result.contains(lType))
            	  result.add(lType);
            }
         }
         return result;
       }
               
       // Fallback on failure: only locations whose ancestry list is null are looked up by name,
       // and every match adds its type.
       for (ISMLocation iLocation : iLocations) {
  	      String name = iLocation.getName();
  	      List<ISMLocation> ancestorLocations = iLocation.getAncestryLocations();
  	      if (ancestorLocations == null) {
		     List<Integer> locIds = indexer.getLocationIds(name);
		     if (locIds != null) {
		        for (Integer locId : locIds) {
		   	       LocationEntry entry = indexer.getLocation(locId);
		   	       if (entry != null) {
		   		      LocationEntry.Type type = entry.getType();	
		   		      LocationType lType = getLocationType(type);
		   	          if (!result.contains(lType))
		   	      	      result.add(lType);
		   	        }
		   	      }
		     }
  	      }
       }	
  	   return result;
    }

    //Private Methods
    /**
     * Check if a name can be of a specified LocationEntry type
     * @param nameType the type to be verified
     * @return <code>true</code> if the name can be of the type specified by <code>nameType</code>
     */
    private boolean nameCanBe(LocationEntry.Type nameType, String locationName) {
		List<Integer> locIds = indexer.getLocationIds(locationName);
		if ((locIds != null) && (!locIds.isEmpty())) {
		    for (Integer locId : locIds) {
		    	LocationEntry.Type type = indexer.getLocation(locId).getType();		
		    	// Same as comparing the enum constants.
		    	if (type.ordinal() == nameType.ordinal()) {
		    		return true;
		    	}
	        }
	        return false;
		}
		return false;
    }

    /**
     * Build a message listing, for each ambiguous name, the type and parents of every match
     * @param result the result holding the ambiguous names
     * @return the ambiguity message
     */
    private String createAmbiguityMessage(SmarterMapsResult result) {
       // Builds e.g. "X is:\nCOUNTY in Y, Z\n"; the grandparent is added only when the parent is
       // not a country.
       StringBuffer ambiguityMessage = new StringBuffer();
       Set<String> ambiguousNames = result.getAmbiguousNames();
       for (String ambiguousName : ambiguousNames) {

           List<Integer> locIds = indexer.getLocationIds(ambiguousName);
           ambiguityMessage.append(ambiguousName + " is:");
           for (Integer locId : locIds) {
               LocationEntry entry = indexer.getLocation(locId);
               Integer parentId = entry.getFirstParentId();
               LocationEntry parent = indexer.getLocation(parentId);
               ambiguityMessage.append("\n" + entry.getType() 
                  + " in " + parent.getName());
               if (parent.getType() != LocationEntry.Type.COUNTRY) {
                  parentId = parent.getFirstParentId();
                  ambiguityMessage.append(", " + indexer.getLocation(parentId).getName());
               }
           }
           ambiguityMessage.append("\n");
       }
       
       return ambiguityMessage.toString();
    }

    @Override
    public JSONObject getShapes(List<ISMLocation> iLocations,
            boolean boundingRegion) {
    	JSONObject result = new JSONObject();
    	JSONObject mapping = new JSONObject();   	
    	
    	// fill in shapes
    	JSONObject shapes = new JSONObject();
    	JSONArray shapeFeatures = new JSONArray(); // array of objects in shapes
    	JSONArray shapeFeaturesWithInputName = new JSONArray();
    	shapes.put("type", "FeatureCollection");
    	shapes.put("features", shapeFeatures);
    	
    	// get match IDs
    	
    	String title = "";
        // The three-argument overload keeps "ids", which is needed to filter matches below.
        JSONObject map = generateSmallestRegion(iLocations, title, boundingRegion);
        JSONObject geojson = (JSONObject)map.get("geojson");
        
        // Status and unmatched names are reported even when no shapes follow.
        result.put("status", map.get("status"));
        
        JSONArray unmatched = (JSONArray)map.get("unmatched");
        if (unmatched != null) {
           result.put("unmatched", unmatched);
        }
        
        if ((geojson == null) || (Status.FAILURE.getName().equals(geojson.get("status"))) || (geojson.get("features") == null)) {
           String failureMessage = (String)map.get("failureMessage");
           if (failureMessage != null) {
              result.put("failureMessage", failureMessage);
           }
    	   return result;
        }
    	
        JSONArray returnedIds = (JSONArray)geojson.get("ids");
       
    	// from returned geojson, get JSONArray of features
    	JSONArray features = (JSONArray)geojson.get("features");
    	JSONObject countiesobj = (JSONObject)geojson.get("counties");
    	if (countiesobj != null) {
    		JSONArray features2 = (JSONArray)countiesobj.get("features");
    		// County features are appended to the same array so they are shaped like the rest.
    		features.addAll(features2);
    	}
    	    	
    	// fill in shapes
    	Map<String, List<Integer>> groups = getGroups();
    	for (int i=0;i<features.size();i++) {
    		JSONObject feature = (JSONObject)features.get(i);
    		JSONObject geomObj = (JSONObject)feature.get("geometry");
    		JSONObject newFeature = new JSONObject();
        	newFeature.put("type", "Feature");
        	newFeature.put("geometry", geomObj);    		
    		JSONObject propObj = (JSONObject) feature.get("properties");
    		String name = (String)propObj.get("name");
    		JSONObject newPropObj = new JSONObject();
               
    		List<Integer> group = groups.get(name);
    		// Group features use the group name itself as inputName, fid and key.
    		if (group != null) {
    			newPropObj.put("inputName", name);
    			newPropObj.put("fid", name);
    			newPropObj.put("key", name);
    		}
    		else {
    			List<Integer> locIds = null;
    			// if has a state, use it to find the location
    			String state = (String)propObj.get("state");
    	    	if (state != null) {
    	    	   locIds = new ArrayList<Integer>();
    	    	   // A state narrows the feature to one id, the location with that name in that
    	    	   // state.
    	    	   locIds.add(indexer.getLocationId(name, state));
    	    	}
    	    	else {
    	    		locIds = indexer.getLocationIds(name);
    	    	}    	    	
    	    	if (locIds == null) {
    	    		// Names the indexer doesn't know produce no feature.
    	    		continue;
         	    }
     			String officialName = name;
    	    	
    	    	// make sure references an id in smartermaps geojson

    	    	locIds.retainAll(returnedIds);
    	    	if (!locIds.isEmpty()) {
    	    		for (Integer elementId : locIds) {
    	    			LocationEntry entry = indexer.getLocation(elementId);    	    		
    	    			 // officialName ends up as the name of the last remaining entry.
    	    			 officialName = entry.getName();
    	    			// Counties get an inputName and key only when the feature carries a state.
    	    			if(entry.getType() == LocationEntry.Type.COUNTY && state == null) {
    	    				continue;
    	    			}
    	    			//For case where 1 city is requested, ensure it is the preferred city, not just ultimately returned.
    	    			if(iLocations.size() > 1 || iLocations.get(0).getName().equals(name)) {
    	    				newPropObj.put("inputName", name);
        	    			for (ISMLocation iLocation : iLocations) {
        	    			    String iLocationName = iLocation.getName();
        	    			    if (!name.equals(iLocationName)) {
        	    				   continue;
        	    			    }
        	    			    List<ISMLocation> ancestorLocationList = iLocation.getAncestryLocations();
        	    			    if (ancestorLocationList == null || ancestorLocationList.isEmpty()) {
        	    				    newPropObj.put("inputName", iLocationName);
        	    				    newPropObj.put("key", iLocationName);
        	        			    break;
        	    			    }
        	    			    ISMLocation ancestorLocation = ancestorLocationList.get(0);
        	    			    String ancestorName = ancestorLocation.getName();
        	    			    if (ancestorName.equals("all")) {
        	    				    newPropObj.put("inputName", iLocationName);
        	    				    newPropObj.put("key", iLocationName);
        	    				    break;
        	    			    }
        	    			    List<Integer> ancestorOfficialIds = indexer.getLocationIds(ancestorName);
        	    			    if (ancestorOfficialIds == null) {
        	    			   	    // An ancestor unknown to the indexer still yields a key built
        	    			   	    // from the input text.
        	    			   	    newPropObj.put("key", ancestorName + " - " + iLocationName);
        	    				    continue;  // don't give up
        	    			    }
    	        				   
        	    			    // if one of the ancestor's is a parent of the location, then use it
        	    			    for (Integer id : ancestorOfficialIds) {
        	    			    	// cannot always just use "name" as won't map state to county
        	                        if (indexer.isAncestor(id, elementId, null)) {
        	        				    newPropObj.put("key", ancestorName + " - " + iLocationName);
        	        				    break;
        	                        }
        	    			    }
        	    			    // If no ancestor id lies above this entry, the key still falls
        	    			    // back to the input text.
        	    			    if (newPropObj.get("key") == null) {
        	    			    	// if none, be safe and add to key what was passed in
        	    			   	    newPropObj.put("key", ancestorName + " - " + iLocationName);
        	    			    }
        	    			}
        	    		}
    	    		}
    	    	}
    	    	String fid = (String)createFid(propObj, officialName);
   	    		newPropObj.put("name", officialName);
   	    		newPropObj.put("fid", fid);
   	    		// createFid ends county ids with "COUNTY"; level 2 marks them as counties.
   	    		if (fid.endsWith("COUNTY")) {
   	    			newPropObj.put("level", 2);
   	    		}
    		}
    		newFeature.put("properties", newPropObj);
    		// Features without inputName go first; those with one are appended at the end.
    		if (newPropObj.get("inputName") == null) {
    		   shapeFeatures.add(newFeature);   // no inputName
    		}
    		else {
    		   shapeFeaturesWithInputName.add(newFeature); // inputName
    		}
    	}
    	
    	// put all the fids with inputNames at the end
    	shapeFeatures.addAll(shapeFeaturesWithInputName);
    	
    	// fill in mapping
    	for (int i=0; i<iLocations.size(); i++) {
    		ISMLocation iLocation = iLocations.get(i);
    		String name = iLocation.getName();
    		
    		// look for a shape element with inputName = name
    		String fid = "";
    		// The first feature whose inputName equals the input wins, so each input maps to at
    		// most one fid; none gives an empty array.
    		for (int j=0; j<shapeFeaturesWithInputName.size(); j++) {
    			JSONObject feature = (JSONObject)shapeFeaturesWithInputName.get(j);
                JSONObject propObj = (JSONObject) feature.get("properties");
                if (propObj.get("inputName").equals(name)) {
                   fid = (String)propObj.get("fid");
                   break;
                }
    		}
    		
    		// insert array with only fid in it into mapping
    		JSONArray aMapping = new JSONArray();
    		if (!fid.isEmpty()) {
                JSONObject aFid = new JSONObject();
                aFid.put("fid", fid);
                aMapping.add(aFid);
    		}
    		mapping.put(name, aMapping);
    	}
    	
    	// fill in the final result object
    	result.put("mapping", mapping);
    	result.put("shapes", shapes);
    	
        // retrieve projection and if exists, insert into the final result object
        String projection = (String)map.get("projection");
        if (projection != null) {
        	result.put("projection", projection);
        }
        
        // retrieve rotation and if exists, insert into the final result object
        JSONArray rotation = (JSONArray)map.get("rotation");
        if (rotation != null) {
        	result.put("rotation", rotation);
        }
        
        // retrieve ambiguous items and insert into the final result object
        JSONArray ambiguous = (JSONArray)map.get("ambiguous");
        if (ambiguous != null) {
           result.put("ambiguous", ambiguous);
        }
    	return result;
    }
    
    /**
     * Builds a path-like id from feature properties: ADMIN with ISO2 code "AB" and region "R"
     * gives "AB/R/name"; a state gives "US/<region>/<state>/<name>-COUNTY". The SUBREGION, state
     * and final returns leave out the ADMIN prefix.
     */
    private Object createFid(JSONObject propObj, String name) {
    	String result = "";

    	// 3 override attributes 
    	// fid, name, level (0 = city, 1 = state, 2 = county)
    	
    	String admin = (String)propObj.get("ADMIN");
    	if (admin != null) {
 	   	   List<Integer> locIds = indexer.getLocationIds(new SMLocation(admin), LocationEntry.Type.COUNTRY);
	       // ADMIN must resolve to at least one country, or get(0) throws.
	       LocationEntry entry = indexer.getLocation(locIds.get(0));
	       String iso2Name = entry.getIso2Name();
	       // An empty ISO2 code falls back to the ADMIN text.
	       if (iso2Name.isEmpty()) {
	    	  iso2Name = admin;	    		   
	       }
	       result += iso2Name + "/";
    	}
	   	
    	String region = (String)propObj.get("region");
    	if (region != null) {    		
    	   result += region + "/";
    	   return result += name;
    	}
	   	
    	String subRegion = (String)propObj.get("SUBREGION");
    	if (subRegion != null) {
    	   return name;
    	}
    	
		String stateName = (String)propObj.get("state");
		if (stateName != null) {
		   List<Integer> locIds = indexer.getLocationIds(new SMLocation(name), LocationEntry.Type.COUNTY);
		   for (Integer id : locIds) {
		      LocationEntry countyEntry = indexer.getLocation(id);
		      LocationEntry stateEntry = indexer.getLocation(countyEntry.getFirstParentId());
		      if (stateName.equals(stateEntry.getName())) {
		         LocationEntry usRegion = indexer.getParentOfType(stateEntry, LocationEntry.Type.REGION);
		         return "US/" + usRegion.getName() + "/" + stateName + "/" + name + "-" + "COUNTY";
		      }
		   }
		}
		
    	return name;
    }

	@Override
	public void setUseMapbox(boolean value) {
		this.useMapbox = value;
		// The indexer is static, so this switches Mapbox use for every instance, while
		// getUseMapbox reports only this instance's flag.
		indexer.setUseMapbox(value);
	}

	@Override
	public boolean getUseMapbox() {
		return this.useMapbox;
	}
    
}

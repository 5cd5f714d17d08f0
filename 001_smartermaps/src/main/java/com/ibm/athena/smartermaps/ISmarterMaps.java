package com.ibm.athena.smartermaps;

import com.ibm.json.java.JSONObject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Represents a generator to determine the smallest location, along with other
 * location-aware services.
 */
public interface ISmarterMaps {
	
    /**
     * Constants run from the largest kind of region to the smallest. getType returns one of these,
     * or null when the type cannot be determined. getTypes may return several when a name matches
     * places of different kinds. Adding a constant anywhere but the end changes the ordinal() of
     * the ones after it. Reordering changes both ordinals and the order returned by values().
     */
    public enum LocationType{ CONTINENT, SUBCONTINENT, COUNTRY, COUNTRYREGION, PROVINCE, COUNTY, CITY };
	/**
	 * Generates the smallest possible region containing the supplied locations.
	 * 
	 * @param locations
	 *            List of location name and ancestors.
	 * @return A JSONObject with the JSON response inside it.
	 */
    public JSONObject generateSmallestRegion(List<ISMLocation> locations);

	/**
	 * Generates the smallest possible region containing the supplied locations.
	 * 
	 * @param locations
	 *            List of location name and ancestors.
	 * @param shapeType
	 *            The shape file type to use, either ISO or
	 *            MaxmindIpToCountry.
	 * @return A JSONObject with the JSON response inside it.
	 */
    public JSONObject generateSmallestRegion(List<ISMLocation> locations, String shapeType);

	/**
	 * Generates the smallest possible bounding box coordinates for the supplied
	 * locations.
	 * 
	 * @param locations
	 *            List of location region names.
	 * @return A JSONObject with the JSON response inside it.
	 */
    public JSONObject generateBoundingRegion(List<ISMLocation> locations);

	/**
	 * Generates the smallest possible bounding box coordinates for the supplied
	 * locations.
	 * 
	 * @param locations
	 *            List of location region names.
	 * @param shapeType
	 *            the shape file type to use, either ISO or Maxmind.
	 * @return A JSONObject with the JSON response inside it.
	 */
    public JSONObject generateBoundingRegion(List<ISMLocation> locations, String shapeType);

	/**
	 * Generates the smallest possible bounding box coordinates for the supplied
	 * locations with specified width and height.
	 * 
	 * @param locations
	 *            List of location region names.
	 * @param width
	 *            Width of the image in pixels.
	 * @param height
	 *            Height of the image in pixels.
	 * @param xPadding
	 *            Horizontal padding around each side of the image in pixels.
	 * @param yPadding
	 *            Vertical padding around each side of the image in pixels.
	 * @return A JSONObject with the JSON response inside it.
	 */
    public JSONObject generateBoundingRegion(List<ISMLocation> locations, int width, int height, int xPadding,
            int yPadding);

	/**
	 * Generates the smallest possible bounding box coordinates for the supplied
	 * locations with specified width, height and padding.
	 * 
	 * @param locations
	 *            List of location region names.
	 * @param shapeType
	 *            The shape file type to use, either ISO or Maxmind.
	 * @param width
	 *            Width of the image in pixels.
	 * @param height
	 *            Height of the image in pixels.
	 * @param xPadding
	 *            Horizontal padding around each side of the image in pixels.
	 * @param yPadding
	 *            Vertical padding around each side of the image in pixels.
	 * @return A JSONObject with the JSON response inside it.
	 */
    public JSONObject generateBoundingRegion(List<ISMLocation> locations, String shapeType, int width, int height,
            int xPadding, int yPadding);

	/**
	 * Gets the confidence level for interpolation analytics.
	 * 
	 * @return Confidence level where 0 returns lowest, highers multiples return
	 *         higher confidence.
	 */
	public int getConfidenceLevel();

	/**
	 * Sets the confidence level for interpolation analytics.
	 * 
	 * @param level
	 *            Confidence level where 0 is lowest, higher multiples provide
	 *            higher confidence.
	 */
	public void setConfidenceLevel(int level);

	/**
	 * Process a file to add aliases to location elements.
	 * 
	 * @param fileName
	 *            path to the file with name, alias definitions
	 * @return A JSONObject with the JSON response inside it.
	 */
	public JSONObject addAliases(String fileName);


	/**
	 * Process a file to add new groups.
	 * 
	 * @param fileName
	 *            path to the file with group definitions in the format: groupame, comma
	 *            separated location elements
	 * @return A JSONObject with the JSON response inside it.
	 */
	public JSONObject addGroups(String fileName);

	/**
	 * Check if a location is mappable, using the default shape file.
	 * 
	 * @param locName
	 *            The name of the location to be found, along with it's
	 *            ancestry.
	 * @return true if its mappable, otherwise false.
	 */
	public boolean isMappable(List<ISMLocation> locName);

	/**
	 * Check if a location is mappable, using the specified shape file.
	 * 
	 * @param locName
	 *            A list of the location to be found, along with it's ancestry.
	 * @param shapeType
	 *            The shape file to use, either ISO or style.
	 * @return true if its mappable, otherwise false.
	 */
	public boolean isMappable(List<ISMLocation> locName, String shapeType);

	/**
	 * Get the type of location, using shape file.
	 * 
	 * @param locName
	 *            A list of the location name, along with it's ancestry.
	 * @return The type of location, or null if the type could not be
	 *         determined.
	 */
	public LocationType getType(List<ISMLocation> locName);

	/**
	 * Gets the possible types of a location.
	 * 
	 * @param locName
	 *            A list of the location to be found, along with it's ancestry.
	 * @return The list of location types.
	 */
	public List<LocationType> getTypes(List<ISMLocation> locName);

	/**
	 * Process JSON to add aliases to location elements.
	 * 
	 * @param is
	 *            JSON input stream with name, alias definitions
	 * @return A JSONObject with the JSON response inside it.
	 */
	public JSONObject addAliases(InputStream is);

	/**
	 * Process input stream to add new groups.
	 * 
	 * @param is
	 *            Input stream with group definitions in the format: group
	 *            name, comma separated location elements
	 * @return A JSONObject with the JSON response inside it.
	 */
	public JSONObject addGroups(InputStream is);

	/**
	 * Adds group from the list.
	 * 
	 * @param groupName
	 *            the name of the group
	 * @param groupElements
	 *            the list of location names in the group
	 * @return A JSONObject with the JSON response inside it.
	 */
	public JSONObject addGroup(String groupName, List<String> groupElements);

	/**
	 * Gets groups map.
	 * 
	 * @return the map of group and their elements
	 */
	public Map<String, List<Integer>> getGroups();

	/**
	 * Gets the shapes of the supplied locations.
	 * 
	 * @param locations
	 *            the locations to look up
	 * @param matchAll
	 *            whether all matches are returned
	 * @return A JSONObject with the JSON response inside it.
	 */
	public JSONObject getShapes(List<ISMLocation> locations, boolean matchAll);
	

	/**
	 * Sets the flag that getUseMapbox reports. How the flag affects region or shape output is left
	 * to the implementing class.
	 */
	public void setUseMapbox(boolean val);

	/**
	 * Returns the value last passed to setUseMapbox.
	 */
	public boolean getUseMapbox();
}

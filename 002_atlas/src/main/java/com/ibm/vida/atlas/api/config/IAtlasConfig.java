package com.ibm.vida.atlas.api.config;

import com.ibm.vida.atlas.persist.util.IResourceResolver;

/**
 * Interface to Atlas service configuration.
 */
public interface IAtlasConfig {
	
	/**
	 * Check the value of the property "offlinePolygons". Used to control which version
	 * of the polygons data to be used.
	 * @return one of the OfflinePolygonSwitchStates.
	 */
	public OfflinePolygonSwitchState getOffLinePolygonSwitchState();
	
	/**
	 * Obtains the location of the maps generated on the File System.
	 */
	public String getMapsLocation();
	
	/**
	 * Location of the idAliases files, relative to the Web Application root.
	 */
	public String getAliases();
	
	
	/**
	 * Location of the polygons files, relative to the Web Application root.
	 */
	public String getPolygons();
		
	
	
	/**
	 * Name of the index file for polygons.
	 */
	public String getFileName();
	
	/**
	 * Name of the admin hierarchy file for polygons
	 */
	public String getHierarchyName();
	
	/**
	 * Location of the disputed resource.
	 */
	public String getDisputed();
	

	/**
	 * Retrieve the value to be used for the application limit rate.
	 * @return a null value should be considered as disabling rate limitation.
	 */
	public Integer getRateLimit();
	
	/**
	 * 
	 * @return the location of the US city population resource.
	 */	
	public String getUSCityPopulationFileName();
	
	/**
	 * @param _location location to be resolved.
	 * @return an IResourceResolved giver a location.
	 */
	public IResourceResolver createResourceResolver(String _location);
	

}

/*
 * Supplies the Atlas settings. The offline-polygon switch, the maps location and the rate limit
 * are looked up in the shared configuration property factory on each call. Data locations and file
 * names are fixed constants under the web application's data folders. Instances come only from
 * getConfig, and the resolvers it creates find paths on the classpath through WarResourceResolver.
 */
package com.ibm.vida.atlas;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.vida.atlas.api.config.IAtlasConfig;
import com.ibm.vida.atlas.api.config.OfflinePolygonSwitchState;
import com.ibm.vida.atlas.persist.util.IResourceResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * IAtlasConfig implementation.
 */
public final class AtlasConfig implements IAtlasConfig {

	private static final ConfigurationPropertyFactory CONFIG = ConfigurationPropertyFactory.getInstance();
	
    private static final Logger LOGGER = LoggerFactory.getLogger(AtlasConfig.class);
	
	/**
	 * Used when wa-atlas-service.rateLimit is not set.
	 */
	public static final int DEFAULT_RATE_LIMIT = 1000;

	private static final String POLYGONS_LOCATION = "/WEB-INF/data/pb/";
	private static final String ALIASES_LOCATION = "/WEB-INF/data/idaliases/";
	private static final String FILENAME = "pb-index.tsv";
	private static final String HIERARCHYFILE = "admin-hierarchy.tsv";
	private static final String USCITYPOPULATIONFILE = "us-city-population.tsv";
	/**
	 * Unlike the bare file names, this is a full path that already includes the polygons folder,
	 * because it is resolved on its own.
	 */
	private static final String DISPUTEDFILE = POLYGONS_LOCATION + "disputed.json";

	private AtlasConfig() {}

	@Override
	public OfflinePolygonSwitchState getOffLinePolygonSwitchState(){
        try {
        	// When the property is absent, V1 is returned.
        	String value = CONFIG.getStringProperty("offlinePolygons", OfflinePolygonSwitchState.V1.name()).get();
        	return OfflinePolygonSwitchState.valueOf(value);
        }
        catch (IllegalArgumentException e) {
        	LOGGER.error("Exception obtaining OfflinePolygonSwitchState", e);
        	return OfflinePolygonSwitchState.OFF;
        }
    }

	@Override
	public String getMapsLocation() {
		// Yields an empty string when mapFileLocation is unset.
		return CONFIG.getStringProperty("mapFileLocation", "").get();
	}


	@Override
	public String getAliases() {
		return ALIASES_LOCATION;
	}


	@Override
	public String getPolygons() {
		return POLYGONS_LOCATION;
	}


	@Override
	public String getFileName() {
		return FILENAME;
	}

	@Override
	public String getHierarchyName() {
		return HIERARCHYFILE;
	}

	@Override
	public String getDisputed() {
		return DISPUTEDFILE;
	}


	@Override
	public Integer getRateLimit() {
		return CONFIG.getIntProperty("wa-atlas-service.rateLimit", DEFAULT_RATE_LIMIT).get();
	}

	@Override
	public String getUSCityPopulationFileName() {
		return USCITYPOPULATIONFILE;
	}


	@Override
	public IResourceResolver createResourceResolver(String _location) {
		// The resolver opens its resource immediately, so a missing location shows up as exists()
		// returning false.
		return new WarResourceResolver(_location);
	}


	public static IAtlasConfig getConfig() {
		return new AtlasConfig();
	}


}

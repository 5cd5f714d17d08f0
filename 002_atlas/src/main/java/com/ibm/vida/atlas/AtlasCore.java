/*
 * Loads the Atlas reference data and owns the REST endpoints that serve it. initCore must run
 * before the getters or getRestEndPoints are used. It loads the disputed territories, then the
 * alias database, then the polygon coder, and checks the coder against the aliases when both are
 * present. It then reads the rate limit and builds four endpoints, each given this core. A failure
 * loading disputed data or the coder is logged and leaves that field null, so callers of
 * getDisputed and getCoder must handle null. destroy clears the data fields but keeps the endpoint
 * list and the rate limit.
 */
package com.ibm.vida.atlas;

import com.ibm.vida.atlas.api.config.IAtlasConfig;
import com.ibm.vida.atlas.coders.ICoder;
import com.ibm.vida.atlas.coders.pb.PBStaticPolyCoder;
import com.ibm.vida.atlas.exception.ServerInitException;
import com.ibm.vida.atlas.persist.AliasIdDB;
import com.ibm.vida.atlas.persist.Disputed;
import com.ibm.vida.atlas.persist.IAliasDB;
import com.ibm.vida.atlas.persist.pb.PBIndexFileReader;
import com.ibm.vida.atlas.persist.pb.USCityPopulationReader;
import com.ibm.vida.atlas.persist.util.IResourceResolver;
import com.ibm.vida.atlas.rest.InfoResource;
import com.ibm.vida.atlas.rest.health.HealthEndpoint;
import com.ibm.vida.atlas.rest.v1.AtlasV1Resource;
import com.ibm.vida.atlas.rest.v2.Resource;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Atlas business logic Core. 
 */
public class AtlasCore {
	
	public static final String WORLD = "world";
	public static final boolean SORT_ON_POPULATION = false;
	
	private static final Logger LOGGER = LoggerFactory.getLogger( AtlasCore.class );

	protected PBStaticPolyCoder m_coder;
	protected AliasIdDB m_aliasDB;
	protected Disputed m_disputed;
	/**
	 * Stays null until initEndPoints runs, so getRestEndPoints called before initCore throws
	 * NullPointerException.
	 */
	private ArrayList<Object>  m_endpoints;
	/**
	 * Holds 0 when the configuration returns null, which IAtlasConfig defines as disabling rate
	 * limiting.
	 */
	protected int m_rateLimit;
	private IAtlasConfig m_config;
	
	public AtlasCore() { }
	
	/**
	 * Do the core specific initialization from the configuration object.
	 * @param _config an AtlasConfig object
	 */
	public void initCore(IAtlasConfig _config) {	
		m_config = _config;
		initializeFrom( _config );
		initEndPoints();
	}
	
	public void destroy() {

		m_config = null;
		m_coder = null;
		m_aliasDB = null;
		m_disputed = null;
	}

	private void initEndPoints() {
		
		m_endpoints = new ArrayList<>();
		
		m_endpoints.add( new AtlasV1Resource(this) );
		m_endpoints.add( new Resource( this ) );
		m_endpoints.add( new InfoResource(this) );
		m_endpoints.add( new HealthEndpoint(this) );
		
	}

	public IAtlasConfig getConfig() {
		return m_config;
	}

	public ICoder getCoder() {
		return m_coder;
	}
	
	public IAliasDB getAliasDB() {
		return m_aliasDB;
	}

	public Disputed getDisputed() {
		return m_disputed;
	}

	public int getRateLimit() {
		return m_rateLimit;
	}

	private void initializeFrom(IAtlasConfig _config) {
		
		long start = System.currentTimeMillis();
		// The disputed data gets a resolver for a single file, while the aliases and polygons
		// below get folder resolvers that are resolved per file.
		initDisputed( _config.createResourceResolver( _config.getDisputed() ) );

		
		initAliases( _config.createResourceResolver( _config.getAliases() ) );
		
		initPBStaticPolyCoder(_config.createResourceResolver( _config.getPolygons() ), _config.getFileName(), _config.getHierarchyName(), _config.getUSCityPopulationFileName() );
		// The check is skipped when coder initialization failed and left m_coder null.
		if(m_coder != null && m_aliasDB != null){
			m_coder.verifyCoderAgainstAliasDB(m_aliasDB);
		}
		
		Integer configRateLimit = _config.getRateLimit();
		// Unboxing a null Integer directly would throw, so null is mapped to 0 first.
		m_rateLimit = configRateLimit == null ? 0 : configRateLimit;
		
		LOGGER.info( "[METRICS] AliasCore initialized in {} msec.", System.currentTimeMillis() - start );
	
	}

	



	protected void initDisputed(IResourceResolver _location) {
		
		try {
			
			Disputed disputed = new Disputed( _location );
			disputed.init();
			// Assigned only after init succeeds, so m_disputed is either null or fully initialized.
			m_disputed = disputed;

		} catch (IOException e) {
			LOGGER.error("Disputed territoy initialization error : {}", e);
		} 
	}



	protected void initAliases(IResourceResolver _location) {
		
		// Unlike the other two loaders, nothing is caught here. Any exception from AliasIdDB
		// propagates out of initCore and reaches AtlasApplication, which then registers no
		// endpoints.
		m_aliasDB = new AliasIdDB(_location);
		
		m_aliasDB.init();
	}




	protected void initPBStaticPolyCoder(IResourceResolver _location, String _fileName, String _hierarchyName, String _usCityPopulationFileName) {
		
		try {
			// The index and hierarchy files are read up front through read(). A read failure
			// surfacing as ServerInitException skips the coder entirely.
			PBStaticPolyCoder coder = new PBStaticPolyCoder(new PBIndexFileReader(_location, _fileName, _hierarchyName ).read(), new USCityPopulationReader(_location, _usCityPopulationFileName));
			coder.init();
			// Assigned only after init succeeds, so m_coder is either null or fully initialized.
			m_coder = coder;
		} catch (ServerInitException e) {
			LOGGER.error("PB Static Poly database initialization fail. Cannot instantiate PB StaticPoly coder : {}", e);
		} 
	}
	
	public Object[] getRestEndPoints() {
		// Returns a new array in insertion order: v1 resource, v2 resource, info, health.
		return m_endpoints.toArray( new Object[m_endpoints.size()] );
	}

}

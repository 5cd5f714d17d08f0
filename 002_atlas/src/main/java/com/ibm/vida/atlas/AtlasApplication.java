/*
 * Registers the JAX-RS providers and builds the resource singletons for the Atlas web application.
 * getClasses adds the Jackson JSON provider and a GZIP writer interceptor. getSingletons loads the
 * configuration, initializes the static core and returns that core's REST endpoints. destroy shuts
 * the core down when the container disposes of the application. Because the core is static, every
 * instance of this class shares it.
 */
package com.ibm.vida.atlas;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.ibm.vida.atlas.api.config.IAtlasConfig;
import com.ibm.vida.atlas.compression.GZIPWriterInterceptor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web application definition for Atlas service.
 */
public class AtlasApplication extends Application {
	
	private static final Logger LOGGER = LoggerFactory.getLogger( AtlasApplication.class );
	
	private static AtlasCore s_core = new AtlasCore();
	
	@Override
	public Set<Class<?>> getClasses() {
		
		Set<Class<?>> classes = new HashSet<>();
		classes.add(JacksonJsonProvider.class);
		classes.add(GZIPWriterInterceptor.class);
		
		return classes;
	}

	@Override
	public Set<Object> getSingletons() {
		
		long start = System.currentTimeMillis();
		
		LOGGER.info( "Initializing Atlas application.");
		
		IAtlasConfig config = AtlasConfig.getConfig();

		try {
			s_core.initCore( config );
			
		} catch (Exception e) {
			LOGGER.error( "Error initializing Atlas core: %s", e );
			// The exception is not rethrown, so the application starts with no resources instead
			// of a partial set.
			return Collections.emptySet();
		}
		
		Set<Object> ret = new HashSet<Object>();
		// The endpoint list exists only after initCore has run, so this call must follow the
		// initialization above.
		Collections.addAll( ret, s_core.getRestEndPoints() );
				
		LOGGER.info( "[METRICS] Initializing Atlas done in {} msec.", System.currentTimeMillis() - start );
		
		return ret;
	}
	
	/**
	 * Cleanly notify Core to shutdown.
	 */
	@PreDestroy
	public void destroy() {
		LOGGER.info( "Shutdown detected. Destroying." );
		
		s_core.destroy();
		
	}
}

/*
 * Exposes a GeoIndex as an ICoder under the "pb." id prefix, and delegates lookups and health
 * probes to CoderUtils. init hands the US city population reader to GeoIndex.init and logs the
 * elapsed milliseconds. verifyCoderAgainstAliasDB walks the features mapped by an alias database
 * and logs a warning for each feature the index returns no document for.
 */
package com.ibm.vida.atlas.coders.pb;

import com.ibm.vida.atlas.coders.CoderOptions;
import com.ibm.vida.atlas.coders.CoderResponse;
import com.ibm.vida.atlas.coders.CoderUtils;
import com.ibm.vida.atlas.coders.ICoder;
import com.ibm.vida.atlas.persist.AliasIdDB;
import com.ibm.vida.atlas.persist.GeoIndex;
import com.ibm.vida.atlas.persist.IAliasDB;
import com.ibm.vida.atlas.persist.docs.IGeoDoc;
import com.ibm.vida.atlas.persist.pb.USCityPopulationReader;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.health.HealthItem;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBStaticPolyCoder implements ICoder
{
	private final static Logger			LOGGER						= LoggerFactory.getLogger(PBStaticPolyCoder.class);
	public static final String			CODER_NAME					= "PBStaticPolyCoder";		
	public static final String			CODER_ID_PREFIX				= "pb.";
	
	private final GeoIndex				m_index;
	private final USCityPopulationReader m_usCityPopulationReader;

	public PBStaticPolyCoder(final GeoIndex _index, final USCityPopulationReader _usCityPopulationReader)
	{
		m_index = _index;
		m_usCityPopulationReader = _usCityPopulationReader;
	}

	@Override
	public String getId()
	{
		// The suffix is this instance's hashCode, so ids usually differ between separate
		// instances.
		return CODER_NAME + "." + hashCode();
	}

	@Override
	public void init()
	{
		final long start = System.currentTimeMillis();
		m_index.init(m_usCityPopulationReader);
		LOGGER.info("[METRICS] {}: Initialization successful in {} msec.", CODER_NAME, System.currentTimeMillis() - start);
	}

	@Override
	public CoderResponse get(Collection<Feature> _names, IAliasDB _aliasDB, CoderOptions _options)
	{
		// The options argument is ignored, so the result depends only on the names and the alias
		// DB.
		return CoderUtils.getImpl(m_index, CODER_ID_PREFIX, _names, _aliasDB);
	}

	@Override
	public HealthItem getHealth()
	{
		return CoderUtils.getHealthImpl(m_index, CODER_NAME, CODER_ID_PREFIX);
	}

	public GeoIndex getGeoIndex()
	{
		return m_index;
	}

	public void verifyCoderAgainstAliasDB(final IAliasDB _aliasDB)
	{
		// The cast throws ClassCastException for any IAliasDB that is not an AliasIdDB.
		verifyCoderAgainstAliasDB((AliasIdDB) _aliasDB);
	}

	private void verifyCoderAgainstAliasDB(final AliasIdDB _aliasDB)
	{
		_aliasDB.mappedFeatures((_feature) -> {
			final IGeoDoc testGeoDoc = m_index.get(_feature);
			// A missing document only logs a warning; verification neither throws nor stops at the
			// first gap.
			if (testGeoDoc == null)
			{
				LOGGER.warn("Alias key doesn't match any item in PBIndex:" + _feature);
			}
		});
	}
}

package com.ibm.vida.atlas.rest.v2;

import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.utils.NameUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AtlasV2QueryNamesNormalizer {

	// original query names
	public final Set<String> m_queryNames = new LinkedHashSet<String>();

	// map: original query name --> normalized Feature 
	public final Map<String, Feature> m_map = new HashMap<>();

	// set of unique Feature objects
	public final Set<Feature> m_features = new LinkedHashSet<>();

	public AtlasV2QueryNamesNormalizer(List<String> _names) {

		for (String name : _names) {

			// add to original names
			m_queryNames.add(name);

			// add to map
			String normalized = NameUtils.normalizeKey(NameUtils.normalize(name));

			if (normalized != null && normalized.length() > 0) {

				Feature feature = new Feature(normalized);
				m_map.put(name, feature);

				// add to set
				m_features.add(feature);
			}

		}
	}
}

package com.ibm.vida.atlas.rest.v1;

import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.utils.NameUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 *   Normalize the names in the query
 */
public class AtlasV1QueryNamesNormalizer {

    // list of locations from the query
    public final List<List<String>> m_locations = new ArrayList<>();

    // list of all Features created from the query, including duplicates and corresponding Location
    public final List<Feature> m_queryFeatures = new ArrayList<>();

    // Unique set of all Features that were part of the query
    public final Set<Feature> m_features = new LinkedHashSet<>();

    /**
     * m_locations and m_queryFeatures stay index-aligned, with one entry per input location.
     * AtlasV1Response pairs them by index.
     */
    public AtlasV1QueryNamesNormalizer(List<List<String>> _locations) {
        // Normalize all names found in a query
        for (List<String> location : _locations) {
            // Create a complete name from all other components, including the leaf node
            String name = String.join("@",  location);
            m_locations.add(location);

            // Get a normalized key for the full name
            String normalized = NameUtils.normalizeKey(NameUtils.normalize(name));
            if (normalized == null || normalized.length()==0) {
                // This can occur if the feature name consists solely of stop words ( 'Place', 'District', 'Area', 'Neighborhood', 'The')
                m_queryFeatures.add(null);
            }
            else {
                // Every query location that has a resolvable name is mapped to a Feature
                Feature feature = new Feature(normalized);
                // m_queryFeatures keeps duplicates, while the insertion-ordered set m_features
                // keeps one per equal Feature.
                m_queryFeatures.add(feature);

                // Keep track of all the unique names found in the query
                m_features.add(feature);
            }
        }
    }
}

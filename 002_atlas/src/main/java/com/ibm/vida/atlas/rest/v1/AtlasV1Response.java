package com.ibm.vida.atlas.rest.v1;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.resolve.ResolverResponse;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonSerialize(using = AtlasV1ResponseSerializer.class)
public class AtlasV1Response {

    // status constants returned in the response
    public static final String STATUS_OK = "OK";
    public static final String STATUS_WARN = "Warning";
    public static final String STATUS_FAIL = "Fail";
    public static final String STATUS_UNKNOWN = "Unknown";

    private ResolverResponse m_content;
    private AtlasV1QueryNamesNormalizer m_nameNormalizer;

    public final Map<List<String>, HitData> m_mapboxData;
    public final Set<String> m_ambiguous;
    public final Set<String> m_unmatched;

    public AtlasV1Response(ResolverResponse _response, AtlasV1QueryNamesNormalizer _nameNormalizer) {
        m_mapboxData = new LinkedHashMap<>();
        m_ambiguous = new LinkedHashSet<>();
        m_unmatched = new LinkedHashSet<>();

        m_content = _response;
        m_nameNormalizer = _nameNormalizer;

        // Iterate through all the locations from the query
        for (int i = 0; i < m_nameNormalizer.m_locations.size(); i++) {
            Feature feature = m_nameNormalizer.m_queryFeatures.get(i);
            List<String> names = m_nameNormalizer.m_locations.get(i);
            // Names are leaf first, so index 0 is the leaf. flatLocation never produces an empty
            // list.
            String leafName = names.get(0);
            
            if (feature != null) {
                // Features can be duplicated in a single query, dir1@dir2 and dir3@dir2 for example.
                if (m_content.getResponse().containsKey(feature)) {
                    // For now we return the first entry
                    m_mapboxData.put(names, m_content.getResponse().get(feature).get(0));
                }

                // Check to see if the query was ambiguous
                if (m_content.getAmbiguous().contains(feature)) {
                    // The leaf name alone is reported, so distinct locations sharing a leaf appear
                    // once.
                    m_ambiguous.add(leafName);
                }

                // The feature was resolvable but there was no match.
                if (m_content.getUnmatched().contains(feature)) {
                    m_unmatched.add(leafName);
                }
            }
            else {
                // Feature is null when the name has no significant non-stop words
                m_unmatched.add(leafName);
            }
        }
    }

    /**
     * Reads the resolver's own sets, not m_unmatched. A stop-word-only location alone does not
     * turn OK into Warning. Fail means nothing resolved at all.
     */
    public String getStatus() {
        if (m_content.getResponse().size() == 0) {
            return STATUS_FAIL;
        }
        else if (m_content.getUnmatched().isEmpty() && m_content.getAmbiguous().isEmpty()) {
            return STATUS_OK;
        }
       
        return STATUS_WARN;
    }
}

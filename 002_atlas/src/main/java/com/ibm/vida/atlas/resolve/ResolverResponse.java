package com.ibm.vida.atlas.resolve;

import com.ibm.vida.atlas.persist.hit.HitData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Top level response object returned by the resolver system.
 */
public class ResolverResponse {
    public static final String OK = "OK";
    // Status used when the request was truncated to the rate limit (thus giving partial result).
    public static final String PARTIAL = "PARTIAL";

    protected String m_status = OK;    // default is OK
    protected Map<Feature, List<HitData>> m_response = new HashMap<>();
    protected Set<Feature> m_unmatched = new HashSet<>();
    protected Set<Feature> m_ambiguous = new HashSet<>();
    
    /**
     * Populate the response from the given sorted hits per feature
     * 
     * @param _results the sorted results
     * @return this object
     */
    public ResolverResponse populate(Map<Feature, List<HitData>> _results) {
        // Status is not reset here, so a PARTIAL mark set before populate survives. The three
        // collections are rebuilt from scratch on every call.
        m_unmatched.clear();
        m_ambiguous.clear();
        m_response.clear();

        // Each feature goes into exactly one of unmatched or response. Ambiguous needs at least
        // two hits, so it is always a subset of the matched features.
        _results.forEach((_feature, _hits) -> {
            // zero is unmatched
            if (_hits.isEmpty()) {
                m_unmatched.add(_feature);
            } else {
                // otherwise, it is matched
                m_response.put(_feature, _hits);
            }

            // ambiguous: more than one match, and either a single query or the first match reports itself ambiguous
            if (_hits.size() > 1 && (_results.size() == 1 || _hits.get(0).isAmbiguous(_feature))) {
                // A one-feature query with two or more hits is always ambiguous. With several
                // features, only the first sorted hit's own check decides.
                m_ambiguous.add(_feature);
            }
        });

        return this;
    }

    /**
     * Get the entries for elements that mapped successfully into the given index.
     * 
     * @return the mapping
     */
    public Map<Feature, List<HitData>> getResponse() {
        // This returns the internal map, not a copy.
        return m_response;
    }

    /**
     * get the status of the resolver operation
     * 
     * @return status
     */
    public String getStatus() {
        return m_status;
    }

    /**
     * Get the elements that are unmatched in the resolver operation.
     * 
     * @return features without any hit
     */
    public Set<Feature> getUnmatched() {
        return m_unmatched;
    }

    /**
     * Get the set of entries that might be ambiguous.  This means that for input elements
     * there is more than one entry.
     * 
     * @return the possibly ambiguous elements.
     */
    public Set<Feature> getAmbiguous() {
        return m_ambiguous;
    }

    /**
     * Mark the response as partial, used when the input query was chopped down to the rate limit number
     * 
     * @return the object
     */
    public ResolverResponse setPartial() {
        m_status = PARTIAL;
        return this;
    }
}

package com.ibm.vida.atlas.resolve;

import com.ibm.vida.atlas.coders.CoderOptions;
import com.ibm.vida.atlas.coders.CoderResponse;
import com.ibm.vida.atlas.coders.ICoder;
import com.ibm.vida.atlas.persist.Disputed;
import com.ibm.vida.atlas.persist.IAliasDB;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.struct.tree.TreeSorter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point into the resolver system
 */
public class Resolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(Resolver.class);

    // engines
    protected ICoder m_coder;
    protected IAliasDB m_aliasDB;
    protected Disputed m_disputed;

    // config
    protected float m_clusterCutoff;
    protected int m_rateLimit;

    /**
     * Create a resolver.
     * 
     * @param _coder the coder data
     * @param _aliasdb the alias database
     * @param _disputed the disputed handler, can be null
     * @param _rateLimit the maximum number of names per query, zero or less for no limit
     */
    public Resolver(ICoder _coder, IAliasDB _aliasdb, Disputed _disputed, int _rateLimit) {
        // The cluster cutoff field is not set by this constructor.
        m_coder = _coder;
        m_aliasDB = _aliasdb;
        m_disputed = _disputed;
        m_rateLimit = _rateLimit;
    }

    /**
     * Get the data for the given set of features
     * 
     * @param _features the set of names to lookup
     * @param _options the options
     * @return the response (empty if none)
     */
    public ResolverResponse get(Set<Feature> _features, CoderOptions _options) {
        // We return an OK status in the case of no results.
        ResolverResponse resolverResponse = new ResolverResponse();
        if (_features == null || _features.isEmpty()) {
            // The coder is not called, and the status stays OK with all collections empty.
            return resolverResponse;
        }

        int size = _features.size();
        // Truncation needs three things: the options allow limiting, the limit is positive, and
        // the request is larger than the limit. The response is marked partial before populate,
        // which keeps that status.
        if (!_options.noRateLimit() && m_rateLimit > 0 && size > m_rateLimit) {
            LOGGER.warn("Query rate limit of {} exceeded: {} names requested, request is truncated.", m_rateLimit, size);
            size = m_rateLimit;
            resolverResponse.setPartial();
        }

        // The kept features are the first ones in the input set's iteration order. For example,
        // with a limit of 2 and 5 names, only the first 2 returned by the iterator are resolved.
        Set<Feature> features = _features.stream().limit(size).collect(Collectors.toSet());

        long start = System.currentTimeMillis();
        LOGGER.debug("Resolving {} names", size);

        // retrieve
        CoderResponse response = m_coder.get(features, m_aliasDB, _options);
        
        // This timestamp ends the search timing and starts the sort timing.
        long stop = System.currentTimeMillis();
        LOGGER.debug("    -- Searched Index in {} msec.", stop - start);

        // sort
        TreeSorter sorter = new TreeSorter();
        Map<Feature, List<HitData>> sortedResult = sorter.sort(response, _options);

        // we may need to post process for disputed
        LOGGER.debug("    -- Sorted in {} msec.", System.currentTimeMillis() - stop);
        resolverResponse.populate(sortedResult);
        
        if (m_disputed != null) {
            // post process
            resolverResponse = m_disputed.process(resolverResponse);
        }

        LOGGER.debug("Resolved {} names in {} msec.", size, System.currentTimeMillis() - start);
        return resolverResponse;
    }
}

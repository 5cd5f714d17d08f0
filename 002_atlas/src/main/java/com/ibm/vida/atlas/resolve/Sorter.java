package com.ibm.vida.atlas.resolve;

import com.ibm.vida.atlas.coders.CoderOptions;
import com.ibm.vida.atlas.coders.CoderResponse;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.persist.hit.RootPath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * define the sorter operation for any object which is a list of statistically quantified
 * root paths
 * 
 * @param <T> the sorted item to generate
 */
public abstract class Sorter<T> {
    /**
     * This is the cutoff used by the no-argument constructor.
     */
    public static final float DEFAULT_CLUSTER_CUTOFF = 0.92f;
    protected final float m_clusterCutoff;

    /**
     * Create sorter with default cluster cutoff of {@value #DEFAULT_CLUSTER_CUTOFF}.
     */
    public Sorter() {
        this(DEFAULT_CLUSTER_CUTOFF);
    }

    /**
     * Create sorter with given cluster cutoff
     * @param _clusterCutoff the cutoff for sorting
     */
    public Sorter(float _clusterCutoff) {
        m_clusterCutoff = _clusterCutoff;
    }

    /**
     * Callback before the sort phase. This allows the elements to be culled.
     * 
     * @param _feature the incoming feature
     * @param _element the incoming element
     * @param _options the options
     * 
     * @return true if we should keep the element
     */
    protected abstract boolean preFilter(Feature _feature, RootPath _element, CoderOptions _options);

    /**
     * Callback before the sort phase. This allows the elements to be mapped
     * before the sorting phase.
     * 
     * @param _feature the incoming feature
     * @param _element the incoming list of elements
     * @param _options the options
     * 
     * @return the map
     */
    protected abstract List<T> preMap(Feature _feature, List<RootPath> _element, CoderOptions _options);

    /**
     * Sort the items to the top
     * 
     * @param _response the response to generate
     * @param _options the options for the response
     */
    protected abstract void sortItems(Map<Feature, List<T>> _response, CoderOptions _options);

    /**
     * Callback after the sort phase. This allows the elements to be mapped
     * into what is returned
     * 
     * @param _feature the incoming feature
     * @param _element the incoming list of elements
     * @param _options the options
     * 
     * @return the map
     */
    protected abstract List<HitData> postMap(Feature _feature, List<T> _element, CoderOptions _options);

    /**
     * Sort the response according to some rules;
     * 
     * @param _response the coder response
     * @param _options the options for the response
     * @return the sorted hits per feature
     */
    public final Map<Feature, List<HitData>> sort(CoderResponse _response, CoderOptions _options) {
        // Stays false when every feature has at most one item, and then sortItems is never called.
        // Subclasses must not depend on sortItems running.
        boolean needSort = false;
        Map<Feature, List<T>> items = new HashMap<>();

        for (Map.Entry<Feature, List<RootPath>> entry : _response.entrySet()) {
            Feature feature = entry.getKey();

            // filter and map
            List<RootPath> hits = entry.getValue().stream()
                    .filter(_hit -> preFilter(feature, _hit, _options))
                    .collect(Collectors.toList());
            // preMap gets only the hits that passed preFilter, and this list may be empty. The
            // feature is still kept, so it can surface later as unmatched.
            List<T> preList = preMap(feature, hits, _options);
            items.put(feature, preList);

            // we determine to sort in the case we have more than one entry
            needSort = needSort || preList.size() > 1;
        }

        // we need sort to be decided to be more efficient
        if (needSort) {
            // All features are handed over at once, including ones with zero or one item. Any
            // reordering must happen in place in the given map.
            sortItems(items, _options);
        }

        // Collectors.toMap throws NullPointerException if postMap returns null, so postMap must
        // return a list, even an empty one. Keys are unique because they come from a map.
        return items.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, _e -> postMap(_e.getKey(), _e.getValue(), _options)));
    }
}

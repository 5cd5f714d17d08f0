/*
 * Reorders, per query feature, its list of candidate tree nodes so the best resolution comes
 * first. sortItems counts the features having any candidate: with exactly one it uses the
 * single-query comparator, with more it runs a staged multi-query path. That path first writes
 * continent and branch factors into the shared tree and finds the root path with most hits. It
 * then picks each feature's best candidate (stage 0, possibly redone as stage 1 using feature-type
 * counts), takes the mode geo-level of those picks, and finally sorts every list with the stage 2
 * comparator. After each sort the top hit is marked ambiguous when the comparator ties it with the
 * second.
 */
package com.ibm.vida.atlas.struct.tree;

import com.ibm.vida.atlas.coders.CoderOptions;
import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.resolve.comparators.MultiQueryStage0Comparator;
import com.ibm.vida.atlas.resolve.comparators.MultiQueryStage1Comparator;
import com.ibm.vida.atlas.resolve.comparators.MultiQueryStage2Comparator;
import com.ibm.vida.atlas.resolve.comparators.SingleQueryComparator;
import com.ibm.vida.atlas.struct.geo.GeoLevel;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.stream.Collectors;

// TreeSorter uses the Location Tree structure to resolve feature ambiguity
public class TreeSorter extends TreeSorterBase {

    /**
     * The cluster cutoff is passed only when more than this many features have candidates;
     * otherwise -1 is used.
     */
    private static final int CLUSTERMINHITCNT = 2;
    /**
     * Lists shorter than this are never sorted and never get an ambiguity flag.
     */
    private static final int MINSORTCNT = 2;

    /**
     * Orders level-count entries by count descending, then depth ascending, so Collections.min
     * yields the most frequent level, the shallower on ties; e.g. admin2:3 and city1:3 tie on
     * count, and city1 wins with depth 1 over 2.
     */
    public static final class GeoLevelModeComparator implements Comparator<Map.Entry<GeoLevel, Integer>> {
        @Override
        public int compare(Map.Entry<GeoLevel, Integer> _a, Map.Entry<GeoLevel, Integer> _b) {
            int aDepth = _a.getKey().depth;
            int bDepth = _b.getKey().depth;
            if (_a.getValue() > _b.getValue()) {
                return -1;
            } else if (_a.getValue() < (_b.getValue())) {
                return 1;
            } else if (aDepth < bDepth) {
                return -1;
            } else if (aDepth > bDepth) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    protected void sortItems(Map<Feature, List<TreeNode>> _items, CoderOptions _options) {
        logTree();

        long start = System.currentTimeMillis();

        // Count hit set size
        int hitsCnt = (int) _items.entrySet().stream().map(Map.Entry::getValue).filter((_nodes) -> {
            // Only features with at least one candidate are counted, so five candidates for one
            // feature still add one.
            return !_nodes.isEmpty();
        }).count();
        LOGGER.debug("Sorting {} hits.", hitsCnt);

        // With a single matched feature no tree factors are computed; each list is ordered by its
        // own comparator alone.
        if (hitsCnt == 1) {
            sortSingleQuery(_items);
        } else if (hitsCnt > 1) {
            sortMultiQuery(_items, hitsCnt);
        }
        LOGGER.debug("Sorting hits took {} msec.", (System.currentTimeMillis() - start));
    }

    /**
     * True only for a non-null list of two or more candidates.
     */
    public static boolean needSort(List<TreeNode> _hits) {
        return (_hits != null && _hits.size() >= MINSORTCNT);
    }

    private void sortSingleQuery(Map<Feature, List<TreeNode>> _items) {
        for (Map.Entry<Feature, List<TreeNode>> entry : _items.entrySet()) {
            List<TreeNode> hits = entry.getValue();
            Feature query = entry.getKey();
            if (needSort(hits)) {
                SingleQueryComparator comparator = new SingleQueryComparator(query, LOGGER);
                LOGGER.debug("Sorting {}", getHitsString(hits));
                hits.sort(comparator);
                LOGGER.debug("Sorted result {}", getHitsString(hits));
                // Runs after the sort so positions 0 and 1 hold the top two candidates.
                postProcess(query, hits, comparator);
            }
        }
    }

    private void sortMultiQuery(Map<Feature, List<TreeNode>> _items, int _hitCnt) {
        // Continent to number of distinct features with a candidate there; it becomes the
        // numerator of each node's continent factor.
        Map<String, Integer> continentHitCntMap = continentHitCnt(_items);
        // When no candidate carries a continent the map is empty and nodes keep their existing
        // continent factors.
        if ((_hitCnt > 0) && continentHitCntMap.size() > 0) {
            //calculate continent score before calculating the branch factor
            m_tree.computeContinentFactor(continentHitCntMap, _hitCnt);
        }
        
        // update the total cont in computing the branch factor...
        m_tree.computeBranchFactor(_hitCnt);

        // Path along the branch with the most query hits
        RootPath mostHitsPath = m_tree.getRoot().getMostHitsPath();

        // -1 requires at least CLUSTERMINHITCNT hits location names
        float clusterCutoff = (_hitCnt > CLUSTERMINHITCNT) ? m_clusterCutoff : -1;

        // Stage 0 - find best hits (first pass), using both branch factor, continent score and tree based rooting
        Queue<TreeNode> firstHits = new ConcurrentLinkedQueue<>();
        // Stage 0 picks one best candidate per non-empty list; a single-candidate list yields that
        // candidate. The queue is concurrent because stage may run this on a parallel stream.
        stage(_items, (_entry) -> {
            List<TreeNode> hits = _entry.getValue();
            Feature query = _entry.getKey();
            if (!hits.isEmpty()) {
                TreeNode hit = hits.get(0);
                if (needSort(hits)) {
                    LOGGER.debug("Collections.min {}", getHitsString(hits));
                    // Collections.min only selects; the list order is untouched until stage 2.
                    hit = Collections.min(hits,
                            new MultiQueryStage0Comparator(query, mostHitsPath, clusterCutoff, LOGGER));
                    LOGGER.debug("Collections.min result {}", hit.getHitData().getFullName());
                }
                firstHits.add(hit);
            }
        });
        
        // Stage 1 - compute the tie-breaker - just Country, PrimaryCity or PostCode
        //  - determine the feature mode (i.e., with the largest count)
        int[] cntFeatureType = calcFeatureType(firstHits);

        // Stage 1 redoes the picks unless the other-level count equals the city count and the city
        // count exceeds the postal count; e.g. counts {2,2,1} keep the stage 0 picks, while
        // {3,1,0} or {1,1,1} redo them.
        if (cntFeatureType[0] != cntFeatureType[1] || cntFeatureType[1] <= cntFeatureType[2]) {
            // recalculate the first hits taking the feature type counts into account
            firstHits.clear();
            // Clearing first keeps exactly one pick per feature; the stage 1 comparator also
            // receives the three counts.
            stage(_items, (_entry) -> {
            List<TreeNode> hits = _entry.getValue();
            Feature query = _entry.getKey();
                if (!hits.isEmpty()) {
                    TreeNode hit = hits.get(0);
                    if (needSort(hits)) {
                        LOGGER.debug("Collections.min {}", getHitsString(hits));
                        hit = Collections.min(hits, new MultiQueryStage1Comparator(query, mostHitsPath, clusterCutoff,
                                cntFeatureType[0], cntFeatureType[1], cntFeatureType[2], LOGGER));
                        LOGGER.debug("Collections.min result {}", hit.getHitData().getFullName());
                    }
                    firstHits.add(hit);
                }
            });
        }
        // At least two lists are non-empty on this path, so firstHits is never empty and getMode
        // always finds a level.
        GeoLevel modeGeoLevel = getMode(firstHits);

        // Second pass - resolve ambiguity with tie-breaker
        stage(_items, (_entry) -> {
            List<TreeNode> hits = _entry.getValue();
            Feature query = _entry.getKey();
            // Unlike the earlier stages, stage 2 sorts each full list in place, passing the mode
            // level and feature-type counts to the comparator.
            if (needSort(hits)) {
                MultiQueryStage2Comparator comparator =
                        new MultiQueryStage2Comparator(query, mostHitsPath, clusterCutoff, modeGeoLevel, cntFeatureType,
                                LOGGER);
                LOGGER.debug("Sorting {}", getHitsString(hits));
                hits.sort(comparator);
                LOGGER.debug("Sorted result {}", getHitsString(hits));
                // Ambiguity is judged with the same comparator that produced the order.
                postProcess(query, hits, comparator);
            }
        });
    }

    /**
     * City hits go to index 1, postal hits to 2, all others to 0; the city test comes first, so a
     * hit flagged both counts as city.
     */
    private int[] calcFeatureType(Queue<TreeNode> _firstHits) {
        int[] cntFeatureType = {0, 0, 0};// {othercontry, primarycity,postcode}
        _firstHits.forEach((_firstHit) -> {
            if (_firstHit.getHitData().isCity()) {
                cntFeatureType[1]++;
            } else if (_firstHit.getHitData().isPostal()) {
                cntFeatureType[2]++;
            } else {
                cntFeatureType[0]++;
            }
        });
        return cntFeatureType;
    }

    private void stage(Map<Feature, List<TreeNode>> _items, Consumer<Map.Entry<Feature, List<TreeNode>>> _action) {
        // Ten or more features run on a parallel stream, so each action must tolerate concurrent
        // calls on different entries.
        if (_items.size() >= 10) {
            _items.entrySet().parallelStream().forEach(_action);
        } else {
            _items.entrySet().stream().forEach(_action);
        }
    }

    /**
     * Marks the top hit ambiguous for the feature exactly when the comparator ranks it equal to
     * the second; e.g. a compare result of 0 sets true, any other value false.
     */
    private static void postProcess(Feature _feature, List<TreeNode> _hits, Comparator<TreeNode> _comparator) {
        if (needSort(_hits)) {
            TreeNode firstHit = _hits.get(0);
            TreeNode secondHit = _hits.get(1);

            // Compute the first match ambiguity using the sorted hits
            if (firstHit.getHitData() != null) {
                // Note: == 0 means the best ranked equals the second
                firstHit.getHitData().setAmbiguity(_feature, _comparator.compare(firstHit, secondHit) == 0);
            }
        }
    }

    /**
     * Full names in list order, used only for debug logging.
     */
    private String getHitsString(List<TreeNode> _hits) {
        return "[" + _hits.stream().map(TreeNode::getHitData).map(HitData::getFullName).collect(Collectors.joining(","))
                + "]";
    }

    /**
     * Determine the mode geo-level
     */
    public static GeoLevel getMode(Collection<TreeNode> _firstHits) {
        // Each level counted once per pick; EnumMap rejects null keys, so a pick with no geo-level
        // throws here.
        Map<GeoLevel, Integer> levelCnt = new EnumMap<>(GeoLevel.class);

        _firstHits.forEach((_firstHit) -> {
            GeoLevel level = _firstHit.getHitData().getGeoLevel();
            // computeIfAbsent stores 0 on first sight, then put writes the incremented count; e.g.
            // picks admin1, admin1, city2 give {admin1:2, city2:1} and mode admin1.
            Integer cnt = levelCnt.computeIfAbsent(level, (_obj) -> 0);
            levelCnt.put(level, ++cnt);
        });

        // Find the mode
        return Collections.min(levelCnt.entrySet(), new GeoLevelModeComparator()).getKey();
    }
    
    private Map<String, Integer> continentHitCnt(Map<Feature, List<TreeNode>> _items) {
        //mapping each continent to a set of query features
        Map<String, Set<Feature>> continentHitMap = new HashMap<>();
        // A feature counts once per continent however many of its candidates lie there; e.g.
        // feature A with two candidates in one continent plus feature B with one there gives that
        // continent 2.
        _items.entrySet().forEach((_entry) -> {
            Feature feature = _entry.getKey();
            _entry.getValue().forEach((_node) -> {
                String continent = _node.getHitData().getContinent();
                // Null and empty continents are skipped, so they never get a count or a factor.
                if ((continent != null) && !continent.isEmpty()) {
                    continentHitMap.computeIfAbsent(continent, (_obj) -> new HashSet<>()).add(feature);
                }
            });
        });
        
        //change the feature query set to the size
       return continentHitMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, _e->_e.getValue().size()));
    }

}

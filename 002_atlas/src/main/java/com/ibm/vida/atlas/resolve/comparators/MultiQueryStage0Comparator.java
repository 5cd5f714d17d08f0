/*
 * Builds a fixed list of node comparators for a query: feature type with admin and city counts of
 * 2 and postal count of 1, then name match and continent factor. After those come the primary
 * branch factor using the cluster cutoff, level, geo level, secondary branch factor and most-hits
 * path. The settings are logged when the object is built.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.resolve.Feature;

import java.util.Arrays;

import org.slf4j.Logger;

public class MultiQueryStage0Comparator extends TreeNodeComparator {
    private static final long serialVersionUID = -1L;

    public MultiQueryStage0Comparator(Feature _query, RootPath _mostHitsPath, float _clusterCutoff, Logger _logger) {
        super(_logger, Arrays.asList(
                new FeatureTypeComparator(2, 2, 1),
                new NameMatchComparator(_query),
                new ContinentFactorComparator(),
                new PrimaryBranchFactorComparator(_clusterCutoff),
                new HigherFeatureComparator(),
                new GeoLevelComparator(),
                new SecondaryBranchFactorComparator(),
                new MostHitsPathComparator(_mostHitsPath)));

        super.log("Initialize TreeNode MultiQueryR0Comparator of Feature {}", _query);
        super.log1("Most Hits RootPath {}", _mostHitsPath);
        super.log1("Cluster cutoff {}", _clusterCutoff);
        // These logged counts are written out separately from the ones passed to
        // FeatureTypeComparator above, so both places must change together.
        super.log1("FeatureType order admin{}, city{}, postal{}", 2, 2, 1);
    }
}

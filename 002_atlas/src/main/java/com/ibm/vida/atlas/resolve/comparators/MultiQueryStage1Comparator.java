/*
 * Builds the same list of comparators as stage 0, except that the feature type counts come from
 * the caller. A population comparator is placed before the most-hits path only when the city count
 * is larger than both the admin count and the postal count.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.resolve.Feature;

import java.util.Arrays;

import org.slf4j.Logger;

public class MultiQueryStage1Comparator extends TreeNodeComparator {
    private static final long serialVersionUID = -1L;

    public MultiQueryStage1Comparator(Feature _query, RootPath _mostHitsPath, float _clusterCutoff, int _adminCnt, int _cityCnt, int _postalCnt, Logger _logger) {
        // If the city count is not strictly the largest, the population slot holds null. For
        // example, counts (2, 2, 1) leave it null, while (1, 3, 2) add a PopulationComparator.
        super(_logger, Arrays.asList(
                new FeatureTypeComparator(_adminCnt, _cityCnt, _postalCnt),
                new NameMatchComparator(_query),
                new ContinentFactorComparator(),
                new PrimaryBranchFactorComparator(_clusterCutoff),
                new HigherFeatureComparator(),
                new GeoLevelComparator(),
                new SecondaryBranchFactorComparator(),
                _cityCnt > _adminCnt && _cityCnt > _postalCnt ? new PopulationComparator() : null,
                new MostHitsPathComparator(_mostHitsPath)));

        super.log("Initialize TreeNode MultiQueryR1Comparator of Feature {}", _query);
        super.log1("Most Hits RootPath {}", _mostHitsPath);
        super.log1("Cluster cutoff {}", _clusterCutoff);
        super.log1("FeatureType order admin{}, city{}, postal{}", _adminCnt, _cityCnt, _postalCnt);
    }
}

/*
 * Builds the ranking chain used at the second stage of a multi-query resolve. The superclass tries
 * each child in list order and returns the first non-zero result. Two children are optional: the
 * mode geo-level comparator is added only when a mode level is given, and the population
 * comparator only under a feature-type count condition. A null placeholder left by either
 * condition is dropped by the superclass constructor, so the chain simply gets shorter.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.persist.hit.RootPath;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.geo.GeoLevel;

import java.util.Arrays;

import org.slf4j.Logger;

/*************************************************************
 * The Atlas comparator used in multi queries at stage 2 resolution
 */
public class MultiQueryStage2Comparator extends TreeNodeComparator {

	private static final long serialVersionUID = -1L;
		
	/**
	 * _featureTypeCnt must hold at least three entries. Indexes 0, 1 and 2 are read here and are
	 * logged as the admin, city and postal counts.
	 */
	public MultiQueryStage2Comparator(Feature _query, RootPath _mostHitsPath, float _clusterCutoff, 
									GeoLevel _modeGeoLevel, int[] _featureTypeCnt, Logger _logger) {
		super(
			_logger,
			Arrays.asList(
				new FullNameMatchComparator(_query),
				new ContinentFactorComparator(),
				new PrimaryBranchFactorComparator(_clusterCutoff),
				_modeGeoLevel != null ? new ModeGeoLevelComparator(_modeGeoLevel) : null,
				new HigherFeatureComparator(),
				new GeoLevelComparator(),
				new SecondaryBranchFactorComparator(),
				(_featureTypeCnt[1] > _featureTypeCnt[0] && _featureTypeCnt[1] > _featureTypeCnt[2]) ?
					new PopulationComparator() : null,
				new MostHitsPathComparator(_mostHitsPath),
				new FeatureTypeComparator(_featureTypeCnt[0], _featureTypeCnt[1], _featureTypeCnt[2]),
				new NameMatchComparator(_query),
				new NameCntComparator()
			)
		);
		
		// These calls run after super has installed the logger, so a null logger sends them to the
		// no-op logger.
		super.log("Initialize TreeNode MultiQueryR2Comparator of Feature {}", _query);
		super.log1("Most Hits RootPath {}", _mostHitsPath);
		super.log1("Cluster cutoff {}, Mode geoLevel {}", _clusterCutoff, _modeGeoLevel);
		super.log1("FeatureType order admin{}, city{}, postal{}",
			_featureTypeCnt[0], _featureTypeCnt[1], _featureTypeCnt[2]);
	}

}

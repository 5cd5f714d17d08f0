/*
 * Ranks tree nodes for a single query with a fixed four-step chain: feature type, leaf-name match
 * against the query, higher feature, then geo level. The feature-type comparator gets constant
 * counts 2, 2 and 1 rather than counts derived from the query. The first non-zero step decides.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.resolve.Feature;

import java.util.Arrays;

import org.slf4j.Logger;

/*************************************************************
 * The Atlas comparator used in single queries
 */
public class SingleQueryComparator extends TreeNodeComparator {
	
	private static final long serialVersionUID = -1L;
	
	public SingleQueryComparator(Feature _query, Logger _logger) {
		super(
			_logger,
			Arrays.asList(
				new FeatureTypeComparator(2, 2, 1),
				new LeafNameMatchComparator(_query),
				new HigherFeatureComparator(),
				new GeoLevelComparator()
			)
		);
		
		super.log("Initialize TreeNode SingleQueryComparator of Feature {}", _query);
	}

}

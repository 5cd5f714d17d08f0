/*
 * Ranks tree nodes by population from their hit data, with the larger population first. Equal
 * populations return 0 so an enclosing chain falls through to its next comparator.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.tree.TreeNode;

/*************************************************************
 * The population level comparator for resolve.
 */
class PopulationComparator extends TreeNodeComparator {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(TreeNode _a, TreeNode _b) {
		
		int aCnt = _a.getHitData().getPopulation();
		int bCnt = _b.getHitData().getPopulation();

		int ret = 0;
		// For example, populations 1000 and 500 give -1, so node a ranks ahead.
		if (aCnt > bCnt) {
			ret = -1;
		}
		else if (aCnt < bCnt) {
			ret = 1;
		}
		
		super.log2("{} population: {} ", _a.getHitData().getFullName(), aCnt);
		super.log2("{} population: {} ", _b.getHitData().getFullName(), bCnt);
		super.log2("match info compare: {} ", ret);
		
		return ret;
	}
}

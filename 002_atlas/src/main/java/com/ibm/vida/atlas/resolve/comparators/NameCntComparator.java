/*
 * Ranks tree nodes by the name count in their hit data, with the higher count first. Equal counts
 * return 0, so an enclosing chain moves on to its next comparator.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.tree.TreeNode;

/*************************************************************
 * The name cnt comparator for resolve.
 */
class NameCntComparator extends TreeNodeComparator {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(TreeNode _a, TreeNode _b) {
		
		int aCnt = _a.getHitData().getNameCnt();
		int bCnt = _b.getHitData().getNameCnt();

		int ret = 0;
		// For example, counts 4 and 2 give -1, so node a ranks first.
		if (aCnt > bCnt) {
			ret = -1;
		}
		else if (aCnt < bCnt) {
			ret = 1;
		}
		
		super.log2("{} nameCnt: {} ", _a.getHitData().getFullName(), aCnt);
		super.log2("{} nameCnt: {} ", _b.getHitData().getFullName(), bCnt);
		super.log2("match info compare: {} ", ret);
		
		return ret;
	}
}

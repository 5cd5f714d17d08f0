package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.tree.TreeNode;

/*************************************************************
 * The secondary branch factor comparator for resolve.
 */
class SecondaryBranchFactorComparator extends TreeNodeComparator {

	private static final long serialVersionUID = -1L;

	@Override
	public int compare(TreeNode _a, TreeNode _b) {
		// This is a plain descending order by branch factor, unlike the cutoff split of the
		// primary comparator. Equal factors return 0.
		float abranch = _a.getBranchFactor();
        float bbranch = _b.getBranchFactor();
        
        super.log2("getBranchFactor {} {}", abranch, bbranch);
          
        if (abranch > bbranch) {
            // A: 5 - B: 2 = a > b; a ranks first
        	return -1;
        } 
        else if (abranch < bbranch) {
        	// A: 2 - B: 5 = a < b; b ranks first
            return 1;
        } 
		
		return 0;
	}
}

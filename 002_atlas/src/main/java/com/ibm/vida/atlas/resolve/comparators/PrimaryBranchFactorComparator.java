/*
 * Splits nodes into those whose branch factor reaches the cluster cutoff and those below it, and
 * ranks the first group ahead. Two nodes on the same side compare equal, so the actual factor
 * values never order nodes within a group.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.tree.TreeNode;

/*************************************************************
 * The primary branch factor comparator for resolve.
 */
class PrimaryBranchFactorComparator extends TreeNodeComparator {

	private static final long serialVersionUID = -1L;

	private float m_clusterCutoff; // a negative value disables this comparator
	
	PrimaryBranchFactorComparator(float _clusterCutoff) {
		m_clusterCutoff = _clusterCutoff;
	}

	@Override
	public int compare(TreeNode _a, TreeNode _b) {
		
		int ret = 0;
		
		// A negative cutoff skips the test entirely and always yields 0. A cutoff of exactly 0.0
		// stays active.
		if (m_clusterCutoff >= 0.0f) {
			float abranch = _a.getBranchFactor();
	        float bbranch = _b.getBranchFactor();
	        
	        super.log2("clusterCutoff={} getBranchFactor {} {}", m_clusterCutoff, abranch, bbranch);
	        
	        // With a cutoff of 0.5, factors 0.6 and 0.4 give -1. Factors 0.7 and 0.9 give 0
	        // because both reach the cutoff.
	        if (abranch >= m_clusterCutoff && bbranch < m_clusterCutoff) {
	            ret = -1;
	        } else if (abranch < m_clusterCutoff && bbranch >= m_clusterCutoff) {
	            ret = 1;
	        } 
		}
		
		return ret;
	}
}

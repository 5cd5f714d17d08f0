/*
 * Ranks two tree nodes by how their hit data matched the stored query. It reads each node's match
 * info for that query, counts three match types per node, and passes the six counts to
 * MatchTypesComparator.compareCnt, whose result is returned unchanged. Log lines two levels below
 * this comparator's depth record each node's match ids and types.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.persist.hit.HitMatchInfo;
import com.ibm.vida.atlas.persist.hit.MatchType;
import com.ibm.vida.atlas.persist.hit.MatchTypesComparator;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.tree.TreeNode;

/*************************************************************
 * The name match comparator for resolve.
 */
class NameMatchComparator extends TreeNodeComparator {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set once at construction. Every compare uses it to select the match info of both nodes.
	 */
	private Feature m_query;
	
	NameMatchComparator(Feature _query) {
		m_query = _query;
	}
	
	@Override
	public int compare(TreeNode _a, TreeNode _b) {
		HitMatchInfo aInfo = _a.getHitData().getMatchInfo(m_query);
		HitMatchInfo bInfo = _b.getHitData().getMatchInfo(m_query);
		
		// Node a's three counts come first, then b's, each in the order include-diacritics,
		// exclude-diacritics, alias. A new MatchTypesComparator is created on every call.
		int infoResult = new MatchTypesComparator().compareCnt(
			aInfo.countByType(MatchType.INCLUDE_DIACRICTICS),
			aInfo.countByType(MatchType.EXCLUDE_DIACRICTICS),
			aInfo.countByType(MatchType.BY_ALIAS),
			
			bInfo.countByType(MatchType.INCLUDE_DIACRICTICS), 
			bInfo.countByType(MatchType.EXCLUDE_DIACRICTICS),
			bInfo.countByType(MatchType.BY_ALIAS)
			);
		
		super.log2("{} matching info: {} {} ",
			_a.getHitData().getFullName(),
			aInfo.getMatchIds(),
			aInfo.getMatchTypes());
		
		super.log2("{} matching info: {} {} ",
			_b.getHitData().getFullName(),
			bInfo.getMatchIds(),
			bInfo.getMatchTypes());
		
		super.log2("match info compare: {} ", infoResult);
			
		return infoResult;
	}
}

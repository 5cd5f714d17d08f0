package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.persist.hit.HitMatchInfo;
import com.ibm.vida.atlas.persist.hit.MatchType;
import com.ibm.vida.atlas.persist.hit.MatchTypesComparator;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.tree.TreeNode;

/**
 * Match full name
 */
class FullNameMatchComparator extends TreeNodeComparator {
    /**  FullNameMatchComparator */
    private static final long serialVersionUID = 1L;
    private Feature m_query;

    FullNameMatchComparator(Feature _query) {
        m_query = _query;
    }

    private static int directMatchCount(HitMatchInfo _info) {
        // Alias matches are left out; only matches with or without diacritics count as direct.
        return _info.countByType(MatchType.INCLUDE_DIACRICTICS) + _info.countByType(MatchType.EXCLUDE_DIACRICTICS);
    }

    /**
     * compare two nodes, prefer the one with more exact matches.
     * 
     * @param _a left node to compare
     * @param _b right node to compare
     * @return -1 if a is preferred, 1 if b is preferred, 0 otherwise.
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(TreeNode _a, TreeNode _b) {
        // A node wins only if three things hold: the match-info comparison favours it, every query
        // name matched directly, and its tree level equals the number of query names. For
        // "Paris@France", that means a direct count of 2 at level 2.
        int querylength = m_query.getNames().size();
        HitMatchInfo aInfo = _a.getHitData().getMatchInfo(m_query);
        HitMatchInfo bInfo = _b.getHitData().getMatchInfo(m_query);

        // Log message of the current information
        log2("{} matching info: {} {} ", _a.getHitData().getFullName(), aInfo.getMatchIds(), aInfo.getMatchTypes());
        log2("{} matching info: {} {} ", _b.getHitData().getFullName(), bInfo.getMatchIds(), bInfo.getMatchTypes());

        long aDirectMatchCount = directMatchCount(aInfo);
        long bDirectMatchCount = directMatchCount(bInfo);

        // A negative result is what lets a win, and a positive result lets b win.
        int infoResult = new MatchTypesComparator().compareCnt(
            aInfo.countByType(MatchType.INCLUDE_DIACRICTICS), 
            aInfo.countByType(MatchType.EXCLUDE_DIACRICTICS), 
            aInfo.countByType(MatchType.BY_ALIAS), 
            bInfo.countByType(MatchType.INCLUDE_DIACRICTICS), 
            bInfo.countByType(MatchType.EXCLUDE_DIACRICTICS),
            bInfo.countByType(MatchType.BY_ALIAS));

        log2("match info compare: {} ", infoResult);
        log2("direct match count {} {} ", aDirectMatchCount, bDirectMatchCount);

        // exact matches is better
        if (infoResult < 0 && aDirectMatchCount == querylength && _a.getLevel() == querylength) {
            return -1;

        } else if (infoResult > 0 && bDirectMatchCount == querylength && _b.getLevel() == querylength) {
            return 1;
        }

        // A nonzero match-info result without a full direct match still counts as neutral here.
        return 0;
    }
}

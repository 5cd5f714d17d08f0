/*
 * Compares two tree nodes by the first match type in each hit's match info for the query. A
 * diacritic-keeping match is preferred over a diacritic-stripped one, and an alias match is also
 * preferred over a stripped one. Every other pairing returns 0, including equal types and alias
 * against diacritic-keeping. Each call logs both types with the reason.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.persist.hit.HitMatchInfo;
import com.ibm.vida.atlas.persist.hit.MatchType;
import com.ibm.vida.atlas.resolve.Feature;
import com.ibm.vida.atlas.struct.tree.TreeNode;

/**
 * Prefers match on leaf feature.
 *
 */
public class LeafNameMatchComparator extends TreeNodeComparator {
    /**  LeafNameMatchComparator */
    private static final long serialVersionUID = 1L;
    private Feature m_query;

    LeafNameMatchComparator(Feature _query) {
        m_query = _query;
    }

    @Override
    public int compare(TreeNode _a, TreeNode _b) {
        HitMatchInfo aInfo = _a.getHitData().getMatchInfo(m_query);
        HitMatchInfo bInfo = _b.getHitData().getMatchInfo(m_query);

        // Only the first entry of each list is read, so each match info must hold at least one
        // match type; an empty list makes get(0) throw.
        MatchType aMatchType = aInfo.getMatchTypes().get(0);
        MatchType bMatchType = bInfo.getMatchTypes().get(0);

        String logDescription = "Leaf match: no preference";
        int result;

        // Every preference here involves a stripped match on one side. For example, a
        // INCLUDE_DIACRICTICS against b EXCLUDE_DIACRICTICS returns -1. But a INCLUDE_DIACRICTICS
        // against b BY_ALIAS falls through to the final branch and returns 0.
        if (aMatchType == MatchType.INCLUDE_DIACRICTICS && bMatchType == MatchType.EXCLUDE_DIACRICTICS) {
            // prefer exact match
            result = -1;
            logDescription = "Leaf match: 'a' is preferred; diacritic match > non-diacritic match";

        } else if (aMatchType == MatchType.EXCLUDE_DIACRICTICS && bMatchType == MatchType.INCLUDE_DIACRICTICS) {
            // prefer exact match
            result = 1;
            logDescription = "Leaf match: 'b' is preferred; diacritic match > non-diacritic match";

        } else if (aMatchType == MatchType.BY_ALIAS && bMatchType == MatchType.EXCLUDE_DIACRICTICS) {
            // prefer alias over stripped
            result = -1;
            logDescription = "Leaf match: 'a' is preferred; alias match > non-diacritic match";

        } else if (aMatchType == MatchType.EXCLUDE_DIACRICTICS && bMatchType == MatchType.BY_ALIAS) {
            // prefer alias over stripped
            result = 1;
            logDescription = "Leaf match: 'b' is preferred; alias match > non-diacritic match";

        } else {
            result = 0;
        }

        log2("a: {}; b: {}: {}", aMatchType, bMatchType, logDescription);
        return result;
    }

}

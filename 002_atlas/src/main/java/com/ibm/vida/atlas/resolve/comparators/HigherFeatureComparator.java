package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.tree.TreeNode;

/**
 * INTERNAL USE ONLY, DO NOT USE<br>
 * Prefers higher level element
 */
class HigherFeatureComparator extends TreeNodeComparator {
    /** HigherFeatureComparator*/
    private static final long serialVersionUID = -1L;

    @Override
    public int compare(TreeNode _a, TreeNode _b) {
        int alevel = _a.getLevel();
        int blevel = _b.getLevel();

        // Log message of the current information
        log2("getLevel {} {}", alevel, blevel);

        // The lower level number sorts first, so a level 1 node comes before a level 3 node.
        if (alevel < blevel) {
            return -1;

        } else if (alevel > blevel) {
            return 1;
        }

        return 0;
    }
}

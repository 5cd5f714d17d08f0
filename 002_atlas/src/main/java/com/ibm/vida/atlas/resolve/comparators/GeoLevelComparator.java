package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.tree.TreeNode;

class GeoLevelComparator extends TreeNodeComparator {
    /**  GeoLevelComparator*/
    private static final long serialVersionUID = -1L;

    @Override
    public int compare(TreeNode _a, TreeNode _b) {
        GeoLevel aGeoLevel = _a.getHitData().getGeoLevel();
        GeoLevel bGeoLevel = _b.getHitData().getGeoLevel();

        // no reason to sort if the tree data does not yet have geo levels
        if (aGeoLevel != null && bGeoLevel != null) {
            // Log message of the current information
            log2("getGeoLevel {} {}", aGeoLevel, bGeoLevel);

            // The node with the smaller depth sorts first.
            if (aGeoLevel.depth < bGeoLevel.depth) {
                return -1;
                
            } else if (aGeoLevel.depth > bGeoLevel.depth) {
                return 1;
            }
        }

        return 0;
    }
}

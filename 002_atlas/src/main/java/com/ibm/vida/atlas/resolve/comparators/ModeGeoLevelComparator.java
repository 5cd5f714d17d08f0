package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.geo.GeoLevel;
import com.ibm.vida.atlas.struct.tree.TreeNode;

class ModeGeoLevelComparator extends TreeNodeComparator {
    /** ModeGeoLevelComparator*/
    private static final long serialVersionUID = -1L;
    private GeoLevel m_modeGeoLevel;

    /**
     * create this comparator with the given mode for geo level.
     * 
     * @param _modeGeoLevel the top level geo level of the best entries by there mode.
     */
    public ModeGeoLevelComparator(GeoLevel _modeGeoLevel) {
        m_modeGeoLevel = _modeGeoLevel;
    }

    @Override
    public int compare(TreeNode _a, TreeNode _b) {
        GeoLevel aGeoLevel = _a.getHitData().getGeoLevel();
        GeoLevel bGeoLevel = _b.getHitData().getGeoLevel();

        // Log message of the current information
        log2("averageGeoLevel={} getGeoLevel {} {}", m_modeGeoLevel, aGeoLevel, bGeoLevel);

        // This compares by reference, ==. A node matching the mode beats one that does not. If the
        // mode is null, nodes with no geo level are the ones preferred.
        if (aGeoLevel == m_modeGeoLevel && bGeoLevel != m_modeGeoLevel) {
            return -1;

        } else if (aGeoLevel != m_modeGeoLevel && bGeoLevel == m_modeGeoLevel) {
            return 1;
        }

        return 0;
    }
}

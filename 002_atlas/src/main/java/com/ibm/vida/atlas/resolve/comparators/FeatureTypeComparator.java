/*
 * Orders two tree nodes by the count configured for the kind of each node's hit, so the node whose
 * kind has the larger count is preferred. Equal counts return 0 and log nothing.
 */
package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.persist.hit.HitData;
import com.ibm.vida.atlas.struct.tree.TreeNode;

/**
 * INTERNAL USE ONLY, DO NOT USE<br>
 * Prefers types of features with the higher given count. The types are
 * <ol>
 * <li>Administrative Area</li>
 * <li>City</li>
 * <li>Postal Code</li>
 * </ol>
 */
class FeatureTypeComparator extends TreeNodeComparator {
    /** Feature Type */
    private static final long serialVersionUID = -1L;
    private final int m_adminCnt;
    private final int m_cityCnt;
    private final int m_postalCnt;

    FeatureTypeComparator(int _adminCnt, int _cityCnt, int _postalCnt) {
        m_adminCnt = _adminCnt;
        m_cityCnt = _cityCnt;
        m_postalCnt = _postalCnt;
    }

    /**
     * The city check comes before the postal check, so a hit that reports both counts as a city.
     * Any hit that is neither gets the admin count.
     */
    private int getOrder(HitData _hit) {
        if (_hit.isCity()) {
            return m_cityCnt;

        } else if (_hit.isPostal()) {
            return m_postalCnt;
        } else {
            return m_adminCnt;
        }

    }

    @Override
    public int compare(TreeNode _a, TreeNode _b) {
        int aOrder = getOrder(_a.getHitData());
        int bOrder = getOrder(_b.getHitData());

        // Example with counts (2, 2, 1): city against postal compares 2 to 1 and returns -1, so
        // the city node is preferred. Admin against city ties at 2 and returns 0.
        if (aOrder != bOrder) {
            log2("feature type order[admin({}), city({}), postal({})]: comparing {} to {}", m_adminCnt, m_cityCnt, m_postalCnt, aOrder, bOrder);

            if (aOrder > bOrder) {
                return -1;

            } else {
                return 1;
            }
        }

        return 0;
    }
}

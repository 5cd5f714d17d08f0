package com.ibm.vida.atlas.resolve.comparators;

import com.ibm.vida.atlas.struct.tree.TreeNode;

class ContinentFactorComparator extends TreeNodeComparator {
    /**  ContinentFactorComparator */
    private static final long serialVersionUID = -1L;
    private static final float DEFAULT_UPPER = 0.92f;
    private static final float DEFAULT_LOWER = 0.92f;

    private float m_upperCutoff;
    private float m_lowerCutoff;

    ContinentFactorComparator(float _upperCutoff, float _lowerCutoff) {
        m_upperCutoff = _upperCutoff;
        m_lowerCutoff = _lowerCutoff;
    }

    ContinentFactorComparator() {
        this(DEFAULT_UPPER, DEFAULT_LOWER);
    }

    @Override
    public int compare(TreeNode _a, TreeNode _b) {
        // If the upper cutoff is below the lower one, this comparator is always neutral. The
        // defaults are equal, so 0.92 on its own splits high (0.92 and above) from low.
        if (m_upperCutoff >= m_lowerCutoff) {
            float aFactor = _a.getContinentFactor();
            float bFactor = _b.getContinentFactor();

            // Log message of the current information
            log2("UpperCutoff={} LowerCutoff {}, getContinentFactor {} {}", m_upperCutoff, m_lowerCutoff, aFactor, bFactor);

            // For example, factors 0.95 and 0.40 give -1, so the high-factor node comes first. Two
            // factors inside the band between the cutoffs give 0.
            if (aFactor >= m_upperCutoff && bFactor < m_lowerCutoff) {
                return -1;

            } else if (aFactor < m_lowerCutoff && bFactor >= m_upperCutoff) {
                return 1;
            }
        }
        return 0;
    }

}

package com.ibm.vida.atlas.persist.hit;

/**
 * Indicates whether or not a match was found by also searching on diacritics
 *
 */
public enum MatchType {
    INCLUDE_DIACRICTICS(1),
    EXCLUDE_DIACRICTICS(2),
    BY_ALIAS(3);

    /**
     * Each constant has a fixed code from 1 to 3.
     */
    public final int value;

    private MatchType(int _value) {
        value = _value;
    }

}

package com.ibm.vida.atlas.struct.geo;

// A type-safe geo-tree level (aka depth/hierarchy)
public enum GeoLevel {
    // World  
    world(-1, false),
    // National level (aka: country)
    national(0, false),
    // Administrative level 1-5
    admin1(1, false),
    admin2(2, false),
    admin3(3, false),
    admin4(4, false),
    admin5(5, false),
    // City level 1-5
    city1(1, false, true),
    /**
     * City levels reuse depths 1-5 of the admin levels, so only isCity tells city2 apart from
     * admin2.
     */
    city2(2, false, true),
    city3(3, false, true),
    city4(4, false, true),
    city5(5, false, true),
    // Postal level 1-4
    post1(1, true),
    /**
     * Postal levels also reuse depths 1-4, so a comparison by depth alone treats post2, admin2 and
     * city2 as equal.
     */
    post2(2, true),
    post3(3, true),
    post4(4, true);

    // The depth or level in the processing tree
    public final int depth;
    // Is this a postal code level?
    public final boolean isPostal;
    // Is this a city level feature?
    public final boolean isCity;

    /**
     * Construct a non-city geo-level with a depth and postal flag.
     *
     * @param _depth the depth (significant) of the geo-level.
     * @param _isPostal whether this is a postal code level.
     */
    GeoLevel(int _depth, boolean _isPostal) {
        // Every level built here has isCity false.
        this(_depth, _isPostal, false);
    }

    /**
     * Construct a geo-level with a depth, postal flag and city flag.
     *
     * @param _depth the depth (significant) of the geo-level.
     * @param _isPostal whether this is a postal code level.
     * @param _isCity whether this is a city level.
     */
    GeoLevel(int _depth, boolean _isPostal, boolean _isCity) {
        // Depth runs from -1 (world) through 0 (national) to 5.
        depth = _depth;
        isPostal = _isPostal;
        isCity = _isCity;
    }
}

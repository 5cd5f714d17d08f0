package com.ibm.vida.atlas.struct.geo;

// A TileSetRef holds the TileSet descriptor and the poly and point layer references
public class TileSetRef {
    protected String m_tileset;
    protected String m_polyRef;
    protected String m_pointRef;

    /**
     * Argument order is tileset, poly, point.
     */
    public TileSetRef(String _tileset, String _polyRef, String _pointRef) {
        m_tileset = _tileset;
        m_polyRef = _polyRef;
        m_pointRef = _pointRef;
    }

    /**
     * 
     * @return The TileSet descriptor for this feature
     */
    public String getV1TileSetDescriptor() {
        // Returns the same field as getTileset.
        return m_tileset;
    }

    /**
     * 
     * @return The TileSet descriptor for this feature
     */
    public String getTileset() {
        // PolyRef trims this value to its last '-' segment for JSON.
        return m_tileset;
    }

    /**
     * 
     * @return The TileSet for the Point layer containing this feature
     */
    public String getV1PointLayer() {
        return m_pointRef;
    }

    /**
     * 
     * @return The TileSet for the Poly layer containing this feature
     */
    public String getV1PolyLayer() {
        return m_polyRef;
    }

}

package com.ibm.vida.atlas.struct.geo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

// A PolyRef holds a unique reference to the polygon representation, Geo Json
// rendering and the V1 TileSet descriptor for the feature
// Java Serialization class for the polygon index feature.
public class PolyRef {
    protected String m_id;
    protected GeoLevel m_level;
    protected double[] m_bbox;
    protected TileSetRef m_tileset;
    protected int m_featureId;

    /**
     * All references are stored as given; the bbox array is kept, not copied.
     */
    public PolyRef(String _id, GeoLevel _level, double[] _bbox, TileSetRef _tileset, int _featureId) {
        m_id = _id;
        m_level = _level;
        m_bbox = _bbox;
        m_tileset = _tileset;
        m_featureId = _featureId;
    }

    /**
     * 
     * @return the GeoLevel
     */
    @JsonIgnore
    public GeoLevel getLevel() {
        // The enum value itself stays out of JSON; getLevelName carries it as a string.
        return m_level;
    }

    /**
     * 
     * @return the unique tree ID (aka fid)
     */
    @JsonProperty("fid")
    public String getId() {
        return m_id;
    }

    /**
     * 
     * @return the name of the GeoLevel
     */
    @JsonProperty("level")
    public String getLevelName() {
        // Throws NullPointerException when the level is null.
        return m_level.name();
    }

    /**
     * 
     * @return The tileset name after its last '-'
     */
    @JsonProperty("tileset")
    public String getTileset() {
        String t = m_tileset.getTileset();
        // With no '-' lastIndexOf gives -1 and the whole name is returned; "a-b-c" gives "c".
        int i = t.lastIndexOf('-');
        return t.substring(i + 1);
    }

    /**
     * 
     * @return The TileSet descriptor for this feature
     */
    @JsonIgnore
    public String getV1TileSetDescriptor() {
        // Returns the full descriptor, unlike getTileset, which returns only the last segment.
        return m_tileset.getV1TileSetDescriptor();
    }

    /**
     * 
     * @return The TileSet for the Point layer containing this feature
     */
    @JsonIgnore
    public String getV1PointLayer() {
        return m_tileset.getV1PointLayer();
    }

    /**
     * 
     * @return The TileSet for the Poly layer containing this feature
     */
    @JsonIgnore
    public String getV1PolyLayer() {
        return m_tileset.getV1PolyLayer();
    }
    
    /**
     * @return The bounding box array
     */
    public double[] getBBox() {
        // Returns the stored array itself; Jackson serializes it under the name derived from this
        // getter.
        return m_bbox;
    }

    /**
     * @return The tiler feature id
     */
    @JsonIgnore
    public int getFeatureId() {
        return m_featureId;
    }
}

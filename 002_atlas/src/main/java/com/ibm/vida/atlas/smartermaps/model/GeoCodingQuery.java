/*
 * Carries a geocoding request as JSON: plain location names, a tree-shaped location set, a
 * confidence, a query type and three provider switches. Null fields are left out of the output,
 * and the listed properties are written first in that order. Unrecognized JSON properties are kept
 * through the base class.
 */
package com.ibm.vida.atlas.smartermaps.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "locations",
                     "locationSet",
                     "confidence",
                     "type" })
public class GeoCodingQuery extends GeoModelObject {
    
    // Used when the request gives no confidence; setting confidence to null drops it from the
    // serialized output.
    public final static int DEFAULT_CONFIDENCE = 80;
    public final static GeoType DEFAULT_TYPE = GeoType.REGION;
    
    // Both lists start empty, so they serialize as empty arrays unless they are explicitly set to
    // null.
    @JsonProperty("locations")
    private List<String> m_locations  = new ArrayList<>();
    @JsonProperty("locationSet")
    private List<Location> m_locationSet  = new ArrayList<>();
    // The three boolean switches are primitives, so they are always written, and each is false by
    // default.
    @JsonProperty("useMapBox")
    private boolean m_useMapBox = false;
    @JsonProperty("useMapBoxPB")
    private boolean m_useMapBoxPB = false;
    @JsonProperty("confidence")
    private Integer m_confidence = DEFAULT_CONFIDENCE;
    // Written and read as the lower-case text of GeoType, so the default appears as "region".
    @JsonProperty("type")
    private GeoType m_type = DEFAULT_TYPE;
    @JsonProperty("useSMv1")
    private boolean m_useSMv1 = false;

    public GeoCodingQuery() {}

    public List<String> getLocations() {
        return m_locations;
    }

    public void setLocations(List<String> _locations) {
        m_locations = _locations;
    }
    
    public void setLocationSet( List<Location> _locationSet ) {
        m_locationSet = _locationSet;
    }
    
    public List<Location> getLocationSet() {
        return m_locationSet;
    }
    
    public boolean getUseMapBox() {
        return m_useMapBox;
    }    
    
    public void setUseMapBox(boolean _useMapBox) {
        m_useMapBox = _useMapBox;
    }
 
    public boolean getUseMapBoxPB() {
        return m_useMapBoxPB;
    }

    public void setUseMapBoxPB(boolean _useMapBoxPB) {
        m_useMapBoxPB = _useMapBoxPB;
    }
    
    public Integer getConfidence() {
        return m_confidence;
    }
    
    public void setConfidence(Integer _confidence) {
        m_confidence = _confidence;
    }
    
    public GeoType getType() {
        return m_type;
    }
    
    public void setType(GeoType _type) {
        m_type = _type;
    }
    
    public boolean getUseSMv1() {
    	return m_useSMv1;
    }
    
    public void setUseSMv1(boolean _useSMv1) {
    	m_useSMv1 = _useSMv1;
    }
}

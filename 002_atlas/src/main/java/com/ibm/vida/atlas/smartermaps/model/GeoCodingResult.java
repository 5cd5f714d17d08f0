/*
 * Holds a geocoding response: its status, messages, map name, GeoJSON, the names that were
 * ambiguous or unmatched, and mapping, shapes, projection and rotation data kept as loose maps and
 * lists. Apart from status, every field starts null and so stays out of the JSON until it is set.
 * Unknown response properties are kept by the base class.
 */
package com.ibm.vida.atlas.smartermaps.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "status",
    "messages",
    "mapName",
    "geojson",
    "mapboxData",
    "ambiguous",
    "unmatched",
    "mapping",
    "shapes",
    "projection",
    "rotation"
})
public class GeoCodingResult extends GeoModelObject {
    
    // Defaults to UNKNOWN, so a result with no status set still writes "status": "Unknown".
    // Incoming status text is matched case-insensitively, and unrecognized values also become
    // UNKNOWN.
    @JsonProperty("status")
    private ResultStatus m_status = ResultStatus.UNKNOWN;
    // The map-typed fields take whatever JSON object arrives, with nested values held as Jackson's
    // default maps, lists, strings and numbers.
    @JsonProperty("mapping")
    private Map<String,Object> m_mapping;
    @JsonProperty("shapes")
    private Map<String,Object> m_shapes;
    @JsonProperty("projection")
    private String m_projection;
    // Kept as raw objects, so any mix of numbers or other values in the array is accepted
    // unchanged.
    @JsonProperty("rotation")
    private List<Object> m_rotation;
    @JsonProperty("mapName")
    private String m_mapName;
    @JsonProperty("messages")
    private List<String> m_messages;
    // The getters return the stored list itself, so a caller that modifies it changes this result.
    @JsonProperty("ambiguous")
    private List<String> m_ambiguous;
    @JsonProperty("unmatched")
    private List<String> m_unmatched;
    @JsonProperty("geojson")
    private Map<String,Object> m_geojson;
    
    public GeoCodingResult() {}

    public ResultStatus getStatus() {
        return m_status;
    }

    public void setStatus(ResultStatus _status) {
        m_status = _status;
    }
    
    public String getMapName() {
        return m_mapName;
    }
    
    public void setMapName(String _mapName) {
        m_mapName = _mapName;
    }

    public List<String> getMessages() {
        return m_messages;
    }

    public void setMessages(List<String> _messages) {
        m_messages = _messages;
    }

    public List<String> getAmbiguous() {
        return m_ambiguous;
    }

    public void setAmbiguous(List<String> _ambiguous) {
        m_ambiguous = _ambiguous;
    }

    public List<String> getUnmatched() {
        return m_unmatched;
    }

    public void setUnmatched(List<String> _unmatched) {
        m_unmatched = _unmatched;
    }

    public Map<String,Object> getGeojson() {
        return m_geojson;
    }

    public void setGeojson(Map<String,Object> _geojson) {
        m_geojson = _geojson;
    }
    
    public Map<String,Object> getMapping() {
        return m_mapping;
    }
    
    public void setMapping(Map<String,Object> mapping) {
        m_mapping = mapping;
    }
    
    public Map<String,Object> getShapes() {
        return m_shapes;
    }
    
    public void setShapes(Map<String,Object> shapes) {
        m_shapes = shapes;
    }
    
    public String getProjection() {
        return m_projection;
    }
    
    public void setProjection(String projection) {
        m_projection = projection;
    }
    
    public List<Object> getRotation() {
        return m_rotation;
    }
    
    public void setRotation(List<Object> rotation) {
        m_rotation = rotation;
    }
    
}

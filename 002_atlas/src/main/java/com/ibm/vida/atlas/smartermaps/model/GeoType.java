/*
 * Names the two query types and maps each one to and from its lower-case JSON text.
 */
package com.ibm.vida.atlas.smartermaps.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public enum GeoType {
    REGION("region"),
    BOUNDED("bounded");
    
    private final String m_value;
    
    /**
     * Declared before the static block, which runs after all constants exist and fills this map.
     */
    private static Map<String, GeoType> s_constants = new CaseInsensitiveMap();
    
    static {
        for (GeoType c: values()) {
            s_constants.put(c.m_value, c);
        }
    }
    
    GeoType(String _value) {
        m_value = _value;
    }
    
    @Override
    @JsonValue
    public String toString() {
        return m_value;
    }

    /**
     * The lookup is case-insensitive, so "Bounded" gives BOUNDED; any other text throws
     * IllegalArgumentException instead of falling back to a default.
     */
    @JsonCreator
    public static GeoType fromValue(String _value) {
        GeoType constant = s_constants.get(_value);
        if (constant == null) {
            throw new IllegalArgumentException(String.format("Invalid geo query type '%s'", _value));
        }
        else {
            return constant;
        }
    }
}

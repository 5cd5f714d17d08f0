/*
 * Lists the result statuses and maps each one to the mixed-case text used in JSON.
 */
package com.ibm.vida.atlas.smartermaps.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public enum ResultStatus {
    
    /**
     * SUCCESS is written as "OK", not as "success".
     */
    SUCCESS("OK"),
    FAILURE("Fail"),
    WARNING("Warning"),
    UNKNOWN("Unknown");
    
    /**
     * Filled by the static block after all the constants exist.
     */
    private final static Map<String, ResultStatus> CONSTANTS = new CaseInsensitiveMap();
    
    private final String m_value;
    
    static {
        for (ResultStatus c : values()) {
            CONSTANTS.put(c.m_value, c);
        }
    }
    
    ResultStatus(String _value) {
        m_value = _value;
    }
    
    @JsonValue
    @Override
    public String toString() {
        return m_value;
    }
    
    /**
     * Never throws: the text is matched case-insensitively, so "ok" gives SUCCESS, and anything
     * unrecognized becomes UNKNOWN.
     */
    @JsonCreator
    public static ResultStatus fromValue(String _value) {
        ResultStatus constant = CONSTANTS.get(_value);
        if (constant == null) {
            return UNKNOWN;
        }
        return constant;
    }
}

/*
 * Base for the JSON model classes. It gathers the JSON properties that no subclass field claims
 * into a map and writes them back out. It also defines toString, hashCode and equals by reflection
 * over the fields.
 */
package com.ibm.vida.atlas.smartermaps.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class GeoModelObject {

    private Map<String, Object> m_additionalProperties;

    public GeoModelObject() {
        m_additionalProperties = new HashMap<>();
    }

    /**
     * Jackson writes these entries as top-level properties; callers get a read-only view.
     */
    @JsonAnyGetter
    Map<String, Object> getAdditionalProperties() {
        return Collections.unmodifiableMap(m_additionalProperties);
    }

    @JsonIgnore
    public Object getAdditionalProperty(String _name) {
        return m_additionalProperties.get(_name);
    }

    @JsonAnySetter
    public void setAdditionalProperty(String _name, Object _value) {
        m_additionalProperties.put(_name, _value);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Compares every field, including the extra-property map, so two objects that differ only in
     * an unknown property are unequal.
     */
    @Override
    public boolean equals(Object _other) {
        return EqualsBuilder.reflectionEquals(this, _other);
    }
}

/*
 * Converts between Jackson-bound model objects and commons JSONObject values or input streams, all
 * through one ObjectMapper. The JSONObject routes pass through an intermediate JSON string. A
 * commons JSONException is rethrown as JsonGenerationException, so every method fails only with
 * IOException.
 */
package com.ibm.vida.atlas.smartermaps.marshall;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ModelFactory implements Serializable {

    private final static long serialVersionUID = 279845518849047086L;
    
    private final ObjectMapper m_objectMapper;

    public ModelFactory() {
        this(new ObjectMapper());
    }

    /**
     * Package-private, so a preconfigured mapper can be supplied from within this package.
     */
    ModelFactory(ObjectMapper _objectMapper) {
        m_objectMapper = _objectMapper;
    }

    public boolean isSupported(Class<?> _clazz) {
        return m_objectMapper.canSerialize(_clazz);
    }

    public <T> T create(JSONObject _jsonObject, Class<T> _clazz) throws IOException {
        try {
            // Serializes the JSONObject to text, then lets Jackson bind that text to the target
            // class.
            return m_objectMapper.readValue(_jsonObject.write(), _clazz);
        } catch (JSONException e) {
            throw new JsonGenerationException(e.getMessage(), e);
        }
    }

    public <T> T create(InputStream _contentStream, Class<T> _clazz) throws IOException {
        return m_objectMapper.readValue(_contentStream, _clazz);
    }

    public JSONObject create(Object _object) throws IOException {
        try {
            return new JSONObject(m_objectMapper.writeValueAsString(_object));
        } catch (JSONException e) {
            throw new JsonGenerationException(e.getMessage(), e);
        }
    }

}

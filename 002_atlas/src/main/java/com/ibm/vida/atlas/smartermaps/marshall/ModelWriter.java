/*
 * Writes any object as JSON to a caller's stream, using a single ObjectMapper.
 */
package com.ibm.vida.atlas.smartermaps.marshall;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CloseShieldOutputStream;

public class ModelWriter {

    private final ObjectMapper m_objectMapper;

    public ModelWriter() {
        this(new ObjectMapper());
    }

    ModelWriter(ObjectMapper _objectMapper) {
        m_objectMapper = _objectMapper;
    }

    public boolean isWriteable(Class<?> _clazz) {
        return m_objectMapper.canSerialize(_clazz);
    }

    public void writeTo(Object _object, OutputStream _outputStream) throws IOException {

        // The shield wrapper stops Jackson from closing the caller's stream after writing, so the
        // caller can keep writing to it or close it itself.
        m_objectMapper.writeValue(new CloseShieldOutputStream(_outputStream), _object);
    }
}

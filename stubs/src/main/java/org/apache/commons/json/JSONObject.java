/*
 * Stand-in for org.apache.commons.json.JSONObject (the Apache Wink JSON classes), which no
 * registry serves under this name. Only the members the project calls; Jackson does the work.
 */
package org.apache.commons.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONObject {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode m_node;

    /** Parses JSON object text; anything else throws JSONException. */
    public JSONObject(String _text) throws JSONException {
        try {
            m_node = MAPPER.readTree(_text);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
        if (m_node == null || !m_node.isObject()) {
            throw new JSONException("JSON text is not an object", null);
        }
    }

    /** Compact JSON text. */
    public String write() throws JSONException {
        try {
            return MAPPER.writeValueAsString(m_node);
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }
}

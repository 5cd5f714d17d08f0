/*
 * Stand-in for the JSON4J class com.ibm.json.java.JSON, which no registry serves.
 * Only the member the project calls; parsing is handed on to Jackson.
 */
package com.ibm.json.java;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class JSON {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parses JSON text into a JSONObject, a JSONArray, a String, a Number, a Boolean or null.
     * Malformed text throws IOException.
     */
    public static Object parse(String _text) throws IOException {
        return convert(MAPPER.readTree(_text));
    }

    static Object convert(JsonNode _node) throws IOException {
        if (_node == null || _node.isMissingNode()) {
            throw new IOException("No JSON content");
        }
        if (_node.isObject()) {
            JSONObject object = new JSONObject();
            for (Iterator<Map.Entry<String, JsonNode>> it = _node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                object.put(field.getKey(), convert(field.getValue()));
            }
            return object;
        }
        if (_node.isArray()) {
            JSONArray array = new JSONArray();
            for (JsonNode item : _node) {
                array.add(convert(item));
            }
            return array;
        }
        if (_node.isIntegralNumber()) {
            return _node.longValue();
        }
        if (_node.isNumber()) {
            return _node.doubleValue();
        }
        if (_node.isBoolean()) {
            return _node.booleanValue();
        }
        if (_node.isNull()) {
            return null;
        }
        return _node.asText();
    }

    static String write(Object _value) {
        try {
            return MAPPER.writeValueAsString(_value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

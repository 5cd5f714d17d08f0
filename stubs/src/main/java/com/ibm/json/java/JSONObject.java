/*
 * Stand-in for the JSON4J class com.ibm.json.java.JSONObject, which no registry serves.
 * A HashMap that keeps values as given; parse and toString hand on to Jackson.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class JSONObject extends HashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    public static JSONObject parse(String _text) throws IOException {
        return cast(JSON.parse(_text));
    }

    public static JSONObject parse(InputStream _stream) throws IOException {
        return cast(JSON.convert(JSON.MAPPER.readTree(_stream)));
    }

    private static JSONObject cast(Object _value) throws IOException {
        if (!(_value instanceof JSONObject)) {
            throw new IOException("JSON text is not an object");
        }
        return (JSONObject) _value;
    }

    /** Compact JSON text. */
    @Override
    public String toString() {
        return JSON.write(this);
    }
}

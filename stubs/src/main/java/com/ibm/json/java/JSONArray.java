/*
 * Stand-in for the JSON4J class com.ibm.json.java.JSONArray, which no registry serves.
 * An ArrayList that keeps values as given; toString writes JSON through Jackson.
 */
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    /** Compact JSON text. */
    @Override
    public String toString() {
        return JSON.write(this);
    }
}

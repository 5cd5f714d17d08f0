/*
 * Stand-in for org.apache.commons.json.JSONException (the Apache Wink JSON classes), which no
 * registry serves under this name.
 */
package org.apache.commons.json;

public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(String _message, Throwable _cause) {
        super(_message, _cause);
    }
}

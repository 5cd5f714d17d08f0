/*
 * Immutable health report entry pairing a component name with a status and optional detail text.
 */
package com.ibm.vida.atlas.struct.health;

public class HealthItem {

    private static final String RUNNING_OK = "Running properly.";

    public final String name;
    public final HealthStatus status;
    public final String details;

    public HealthItem(String _name, HealthStatus _status) {
        this(_name, _status, null);
    }

    public HealthItem(String _name, HealthStatus _status, String _details) {
        name = _name;
        status = _status;
        // A healthy item given null details gets the running-properly text; an unhealthy one keeps
        // null when no details are passed.
        if (_details == null && _status == HealthStatus.healthy) {
            details = RUNNING_OK;
        } else {
            details = _details;
        }
    }
}

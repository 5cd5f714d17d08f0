package com.ibm.vida.atlas.struct.health;

// HealthStatus provides a type-safe heath diagnostic reporting
public enum HealthStatus {
    /**
     * Declaration order fixes ordinals: unhealthy is 0, healthy is 1.
     */
    unhealthy, healthy;
}

/*
 * Holds what the info endpoint returns. Public final fields are set once in the constructor and
 * mirrored by getters. The startup time is a static captured when the class initializes, so every
 * instance reports the same instant, formatted as RFC 1123 text.
 */
package com.ibm.vida.atlas.rest;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

// CSOFF
public class ServiceInfo {

    /**
     * Captured on first use of this class, which can be later than JVM start. It takes the system
     * default time zone.
     */
    private static final ZonedDateTime STARTUP_TIME = ZonedDateTime.now();

    public final String service;
    public final String version;
    public final String commit;
    /**
     * Stored by reference without copying. InfoResource passes a new map on each request.
     */
    public final Map<String, String> libraries;
    public final String environment;
    public final boolean postal;
    /**
     * Holds whatever the caller passes; InfoResource supplies Runtime.totalMemory.
     */
    public final long availableMemory;
    public final long usedMemory;
    public final String startupTime;

    /**
     * Package-private, so only classes in this package can create instances.
     */
    ServiceInfo(String _service, String _version, String _commit, Map<String, String> _libraries,
            String _environment, boolean _postal, long _availableMemory, long _usedMemory) {
        this.service = _service;
        this.version = _version;
        this.commit = _commit;
        this.libraries = _libraries;
        this.environment = _environment;
        this.postal = _postal;
        this.availableMemory = _availableMemory;
        this.usedMemory = _usedMemory;
        
        // The shared instant is formatted again on each construction as text such as day name,
        // day, month, year, time and offset.
        this.startupTime = STARTUP_TIME.format(DateTimeFormatter.RFC_1123_DATE_TIME);
    }
    
    public final String getService() {
        return this.service;
    }
    
    public final String getVersion() {
        return this.version;
    }

    public final String getCommit() {
        return this.commit;
    }
    
    public final Map<String, String> getLibraries() {
        return this.libraries;
    }
    
    public final String getEnvironment() {
        return this.environment;
    }
    
    public final boolean hasPostal() {
        return this.postal;
    }
    
    public final long getAvailableMemory() {
        return this.availableMemory;
    }
    
    public final long getUsedMemoery() {
        return this.usedMemory;
    }
    
    public final String getStartupTime() {
        return this.startupTime;
    }
}
// CSON

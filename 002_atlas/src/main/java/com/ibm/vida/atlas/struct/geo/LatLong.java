/*
 * Wraps a two-element double array as a latitude/longitude pair, index 0 latitude and index 1
 * longitude. Any other length is rejected.
 */
package com.ibm.vida.atlas.struct.geo;

import java.util.Arrays;

// A LatLong pair, index 0 lat, 1 long
public class LatLong {
    private static final int LAT_LONG_LENGTH = 2;
    protected double[] m_latlong;

    public LatLong(double[] _latlong) {
        if (_latlong.length != LAT_LONG_LENGTH) {
            throw new IllegalArgumentException();
        }
        // The caller's array itself is kept, so later writes to it show through getLatLong.
        m_latlong = _latlong;
    }

    public double[] getLatLong() {
        return m_latlong;
    }
    
    @Override
    public String toString(){
        return Arrays.toString(m_latlong);
    }
}

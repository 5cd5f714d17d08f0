/*
 * Builds a closed 1000-point polygon and checks that GeoJSONCompressor.compress brings it to
 * between 4 and 500 points within 20 seconds, with the ring still closed.
 */
package com.ibm.athena.smartermaps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class GeoJSONCompressorTest {

	@Test
	public void compressBringsA1000PointPolygonTo500Points() {
		// a star of 999 points and the closing one; its point areas lie past the 0.1 cap of the three-argument call
		JSONArray ring = new JSONArray();
		for (int i = 0; i < 999; i++) {
			// Even points lie at radius 60 and odd ones at 30, and halving y flattens the star
			// into an ellipse.
			double r = (i % 2 == 0) ? 60.0 : 30.0, t = 2 * Math.PI * i / 999;
			JSONArray point = new JSONArray();
			point.add(r * Math.cos(t));
			point.add(r * Math.sin(t) / 2);
			ring.add(point);
		}
		ring.add(ring.get(0));
		JSONArray rings = new JSONArray();
		rings.add(ring);
		JSONObject polygon = new JSONObject();
		polygon.put("type", "Polygon");
		polygon.put("coordinates", rings);

		// The preemptive timeout runs the call in another thread and stops waiting for it after 20
		// seconds.
		JSONObject result = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> GeoJSONCompressor.compress(polygon));
		JSONArray out = (JSONArray) ((JSONArray) result.get("coordinates")).get(0);
		assertTrue(out.size() <= 500 && out.size() >= 4, "points: " + out.size());
		assertEquals(out.get(0), out.get(out.size() - 1));
	}
}

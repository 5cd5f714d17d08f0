/*
 * Holds a GeoJSON geometry as its type string and a GeoJSONCoordinates parsed for that type. The
 * string constructor parses the text, getJSON writes the type and re-serialized coordinates, and
 * compareTo checks the types first, comparing coordinates only when they match.
 */
package com.ibm.athena.smartermaps.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class GeoJSONGeometry {
	private String type = "";
	private GeoJSONCoordinates coordinates = new GeoJSONCoordinates();

	public GeoJSONGeometry() {

	}

	public GeoJSONGeometry(String entry) {
		this.createObjectFromString(entry);
	}

	private void createObjectFromString(String entry) {
		JSONObject geometryObj = null;
		try {
			geometryObj = JSONObject.parse(entry);
		} catch (Exception e) {
			// On unparseable text the type is empty and coordinates keep their empty default, so
			// getJSON gives an empty coordinates array.
			this.type = "";
			return;
		}
		this.type = (String) geometryObj.get("type");
		JSONArray coordinatesObj = (JSONArray) geometryObj.get("coordinates");
		this.coordinates = new GeoJSONCoordinates(type, coordinatesObj);
	}

	public GeoJSONCoordinates getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(GeoJSONCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JSONObject getJSON() {

		JSONObject geoJsonObj = new JSONObject();
		geoJsonObj.put("type", type);
		JSONArray coordinatesArray = coordinates.getJSONArray();
		geoJsonObj.put("coordinates", coordinatesArray);

		return geoJsonObj;

	}

	public String toString() {
		return this.getJSON().toString();
	}

	public String compareTo(GeoJSONGeometry thatGeometry) {
		String response = "";
		// Example: Polygon against MultiPolygon gives "Different Types Polygon MultiPolygon" with
		// no coordinate check.
		if (!this.type.equals(thatGeometry.getType())) {
			response += "Different Types " + this.type + " " + thatGeometry.getType();
		} else {
			GeoJSONCoordinates thatCoordinates = thatGeometry.getCoordinates();
			response += coordinates.compareTo(thatCoordinates);
		}
		return response;
	}
}

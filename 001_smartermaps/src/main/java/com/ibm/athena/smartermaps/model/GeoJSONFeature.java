/*
 * Holds one GeoJSON Feature. The string constructor parses it into a properties object, a name
 * taken from the properties' "name" member, and a GeoJSONGeometry built from the geometry member's
 * text. getJSON rebuilds a Feature object from these parts, and compareTo reports property and
 * geometry differences as text.
 */
package com.ibm.athena.smartermaps.model;

import com.ibm.json.java.JSONObject;

public class GeoJSONFeature {
	private GeoJSONGeometry geometry = new GeoJSONGeometry();
	private String name = "";
	private JSONObject properties = new JSONObject();

	public GeoJSONFeature(String entry) {
		this.createObjectFromString(entry);
	}

	public GeoJSONFeature() {

	}

	/**
	 * On unparseable input the feature keeps an empty name, empty properties and the default
	 * geometry; so does a null or absent properties or geometry member.
	 */
	private void createObjectFromString(String entry) {
		JSONObject o = null;
		try {
			o = JSONObject.parse(entry);
		} catch (Exception e) {
			this.name = "";
			return;
		}
		JSONObject geometryObj = (JSONObject) o.get("geometry");
		if (o.get("properties") != null) {
			this.properties = (JSONObject) o.get("properties");
			name = (String) properties.get("name");
		}
		if (geometryObj != null)
			this.geometry = new GeoJSONGeometry(geometryObj.toString());

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// Also writes the name into properties, so getJSON output and property comparisons carry
		// the new name.
		this.properties.put("name", name);
	}

	public GeoJSONGeometry getGeometry() {
		return geometry;
	}

	public void setGeometry(GeoJSONGeometry geometry) {
		this.geometry = geometry;
	}

	public JSONObject getProperties() {
		return properties;
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	public JSONObject getJSON() {
		JSONObject geoJsonObj = new JSONObject();
		geoJsonObj.put("type", "Feature");
		geoJsonObj.put("geometry", geometry.getJSON());
		// The same properties object is placed in the output, not a copy.
		geoJsonObj.put("properties", properties);
		return geoJsonObj;

	}

	public String toString() {
		return this.getJSON().toString();
	}

	public String compareTo(GeoJSONFeature thatFeature) {
		String response = "";

		// Properties are compared as whole objects and geometry through GeoJSONGeometry.compareTo;
		// the feature name prefixes the text only when either of them differs.
		if (!this.getProperties().equals(thatFeature.getProperties())) {
			response += "Different properties \n1. " + this.getProperties() + "\n2. " + thatFeature.getProperties();
		}
		GeoJSONGeometry thisGeometry = this.getGeometry();
		GeoJSONGeometry thatGeometry = thatFeature.getGeometry();
		response += thisGeometry.compareTo(thatGeometry);
		if (response.length() > 0) {
			response = "Error in feature " + this.getName() + ":\n" + response;
		}

		return response;
	}

}

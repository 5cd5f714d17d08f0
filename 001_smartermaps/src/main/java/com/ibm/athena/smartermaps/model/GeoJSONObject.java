/*
 * Models a GeoJSON FeatureCollection as a list of GeoJSONFeature objects, built by parsing each
 * element of the features member, from either a string or a LocationEntry's GeoJSON text. Features
 * are looked up, counted and removed by name, where the first match wins, and getJSON writes the
 * collection back. compareTo first checks that both collections hold the same number of features,
 * then compares features matched by name, gathering all differences into one string.
 */
package com.ibm.athena.smartermaps.model;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeoJSONObject {

	private List<GeoJSONFeature> features = new ArrayList<GeoJSONFeature>();
	private String type = "";

	public GeoJSONObject(LocationEntry entry) {
		String geoJSONEntry = entry.getGeoJSON();
		this.createObjectFromString(geoJSONEntry);
	}

	public GeoJSONObject(String entry) {
		this.createObjectFromString(entry);
	}

	public GeoJSONObject() {

	}

	public GeoJSONFeature getFeature(String featureName) {
		for (int i = 0; i < features.size(); i++) {
			GeoJSONFeature feature = features.get(i);
			if (feature.getName().equals(featureName)) {
				return feature;
			}
		}
		return null;
	}

	/**
	 * Returns the first feature with this name whose property equals propertyValue; later features
	 * with the same name are tried only when earlier ones fail the property test.
	 */
	public GeoJSONFeature getFeature(String featureName, String property, String propertyValue) {
		for (int i = 0; i < features.size(); i++) {
			GeoJSONFeature feature = features.get(i);
			if (feature.getName().equals(featureName)) {
				JSONObject propObj = feature.getProperties();
				if (propertyValue.equals(propObj.get(property))) {
					return feature;
				}
			}
		}
		return null;
	}

	/**
	 * Only the first feature with the name is removed; duplicates stay.
	 */
	public void removeFeature(String name) {
		for (int i = 0; i < features.size(); i++) {
			GeoJSONFeature feature = features.get(i);
			if (feature.getName().equals(name)) {
				features.remove(i);
				return;
			}
		}

	}

	public int getFeatureCount(String featureName) {
		int count = 0;
		for (int i = 0; i < features.size(); i++) {
			GeoJSONFeature feature = features.get(i);
			if (feature.getName().equals(featureName)) {
				count++;
			}
		}
		return count;
	}

	public List<GeoJSONFeature> getFeatures() {
		return features;
	}

	public String getType() {
		return type;
	}

	public GeoJSONGeometry getGeometry(String locName) {
		GeoJSONFeature feature = getFeature(locName);
		if (feature != null) {
			return feature.getGeometry();
		} else {
			return null;
		}
	}

	public JSONObject getJSON() {

		JSONObject geoJsonObj = new JSONObject();
		geoJsonObj.put("type", "FeatureCollection");
		JSONArray featuresArray = new JSONArray();
		for (int i = 0; i < features.size(); i++) {
			featuresArray.add(features.get(i).getJSON());
		}
		geoJsonObj.put("features", featuresArray);
		return geoJsonObj;

	}

	public String toString() {
		this.getJSON();
		return this.getJSON().toString();
	}

	public void addFeature(JSONObject o) {
		// The object is serialized and parsed again, so the stored feature holds its own parsed
		// copy of the data.
		this.features.add(new GeoJSONFeature(o.toString()));
	}

	/**
	 * On unparseable input, or input with no features member, the feature list stays empty.
	 */
	private void createObjectFromString(String entry) {
		JSONObject o = new JSONObject();
		try {
			o = JSONObject.parse(entry);
		}

		catch (Exception e) {
			this.features = new ArrayList<GeoJSONFeature>();
			return;
		}
		JSONArray featuresArray = (JSONArray) o.get("features");
		this.features = new ArrayList<GeoJSONFeature>();
		for (int i = 0; featuresArray != null && i < featuresArray.size(); i++) {
			JSONObject obj = (JSONObject) featuresArray.get(i);
			features.add(new GeoJSONFeature(obj.toString()));
		}
		return;
	}

	public String compareTo(GeoJSONObject thatJSON) {
		StringBuffer errors = new StringBuffer();
		// When the counts differ, names found on only one side are listed and the method returns
		// without comparing contents. Example: A, B, C against A, B gives "\nDifferent feature
		// sizes:3,2 , missing:\nC, ".
		int thisSize = this.features.size();
		List<GeoJSONFeature> thatFeatures = thatJSON.getFeatures();
		int thatSize = thatFeatures.size();
		if (thisSize != thatSize) {
			errors.append("\nDifferent feature sizes:" + thisSize + "," + thatSize + " , missing:\n");
			List<String> localList = new ArrayList<String>();
			List<String> remoteList = new ArrayList<String>();
			for (int i = 0; i < thisSize; i++) {
				localList.add(this.features.get(i).getName());
			}
			for (int i = 0; i < thatSize; i++) {
				String remoteFeature = thatFeatures.get(i).getName();
				remoteList.add(remoteFeature);
			}
			for (int i = 0; i < thisSize; i++) {
				String localFeature = this.features.get(i).getName();
				if (!remoteList.contains(localFeature)) {
					errors.append(localFeature + ", ");
				}
			}
			for (int i = 0; i < thatSize; i++) {
				String remoteFeature = thatFeatures.get(i).getName();
				if (!localList.contains(remoteFeature)) {
					errors.append(remoteFeature + ", ");
				}
			}
		}
		if (errors.length() > 0) {
			return errors.toString();
		}

		// Features are keyed by name, so with duplicate names only the last one on each side is
		// compared; messages follow HashMap iteration order, which is not fixed.
		Map<String, GeoJSONFeature> thisMap = new HashMap<String, GeoJSONFeature>();
		Map<String, GeoJSONFeature> otherMap = new HashMap<String, GeoJSONFeature>();
		GeoJSONFeature thisFeature = null;
		GeoJSONFeature compareToFeature = null;
		for (int i = 0; i < thisSize; i++) {
			thisFeature = this.features.get(i);
			compareToFeature = thatFeatures.get(i);
			thisMap.put(thisFeature.getName(), thisFeature);
			otherMap.put(compareToFeature.getName(), compareToFeature);
		}
		Set<String> keys = thisMap.keySet();
		for (String key : keys) {
			thisFeature = thisMap.get(key);
			compareToFeature = otherMap.get(key);
			// A name present here but not in the other collection is reported and the loop goes
			// on; names found only on the other side are not reported in this pass.
			if (compareToFeature == null) {
				errors.append("\nFeature " + key + " not found in the other json: ");
				continue;
			}
			errors.append(thisFeature.compareTo(compareToFeature));
		}

		return errors.toString();
	}
}

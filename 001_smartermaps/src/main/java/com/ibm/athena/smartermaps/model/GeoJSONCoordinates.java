/*
 * Parses the coordinates array of a GeoJSON Polygon or MultiPolygon into nested private types: a
 * MultiPolygon holds Polygons, a Polygon holds LinearRings, and a LinearRing holds LatLong
 * positions. Each level builds itself from its JSONArray in its constructor and writes itself back
 * through getJSONArray. Along the way it drops positions that lack exactly two numbers, rings with
 * fewer than four positions, and polygons left with no rings. The type given at construction
 * chooses the top-level object; any other type leaves coordinates null, which toString and
 * getJSONArray treat as empty. The compare methods return readable difference text, where "" means
 * no difference.
 */
package com.ibm.athena.smartermaps.model;

import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class GeoJSONCoordinates {
	private String type = "";
	private GeometryObject<?> coordinates = null;

	// ========================================================================================
	// =========================================Inner Classes ======================================
	// ========================================================================================
	// The first inner class is a LatLong tuple which represents longitude and
	// latitude.
	private static class LatLong {
		private double latitude = 0;
		private double longitude = 0;

		/**
		 * GeoJSON orders a position as [longitude, latitude], so index 1 is latitude. Whole
		 * numbers, parsed as Long, are taken as well as Double.
		 */
		public LatLong(JSONArray ja) {
			latitude = ((Number) ja.get(1)).doubleValue();
			longitude = ((Number) ja.get(0)).doubleValue();
		}

		/**
		 * Writes the position back as [longitude, latitude], the reverse of the field order, so a
		 * parsed position round-trips.
		 */
		public JSONArray getJSONArray() {
			JSONArray ja = new JSONArray();
			ja.add(longitude);
			ja.add(latitude);
			return ja;
		}

		public String toString() {
			return "[" + longitude + ", " + latitude + "]";
		}

		// The HashCode is calculated from the longitude only.

		public boolean equals(Object obj) {
			// Doubles are compared exactly, so 1.0 and 1.00000001 are different positions;
			// comparePolygons depends on this through List.contains.
			if (!(obj instanceof LatLong)) {
				return false;
			}
			LatLong ol = (LatLong) obj;
			return ((longitude == ol.longitude) && (latitude == ol.latitude));
		}

		public int hashCode() {
			return new HashCodeBuilder().append(longitude).toHashCode();
		}
	}

	private abstract static class GeometryObject<E> {
		protected List<E> data = new ArrayList<E>();

		public GeometryObject() {
		}

		public List<E> getData() {
			return data;
		}

		/**
		 * Joins the elements' own strings, so nesting gives text such as [[[0.0, 1.0], [2.0,
		 * 3.0]]] for a one-ring Polygon; both compareTo methods compare these strings.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			for (int i = 0; i < data.size(); i++) {
				sb.append(data.get(i).toString());
				if (i < data.size() - 1) {
					sb.append(", ");
				}
			}
			sb.append("]");
			return sb.toString();
		}
	}

	private static class LinearRing extends GeometryObject<LatLong> {

		public LinearRing(JSONArray ja) {
			data = new ArrayList<LatLong>();
			for (int i = 0; i < ja.size(); i++) {
				JSONArray lat_long = (JSONArray) ja.get(i);
				// Positions of any other length, such as [lon, lat, altitude], are skipped whole
				// rather than truncated.
				if (lat_long.size() == 2) {
					data.add(new LatLong(lat_long));
				}
			}
		}

		/**
		 * Returns null for fewer than four positions, otherwise the same array closed in place:
		 * [a, b, c, d] with a not equal to d becomes [a, b, c, d, a], so the caller's array is
		 * changed.
		 */
		public static JSONArray validate(JSONArray coordArr) {
			int lastIndex = coordArr.size() - 1;
			if (lastIndex < 3) { // Not valid if there are fewer than 4 positions.
				return null;
			}

			if (!coordArr.get(0).equals(coordArr.get(lastIndex))) {
				// Close the ring by repeating the first position.
				coordArr.add(coordArr.get(0));
			}
			return coordArr;

		}

		public JSONArray getJSONArray() {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < data.size(); i++) {
				ja.add(data.get(i).getJSONArray());
			}
			return ja;
		}
	}

	private static class Polygon extends GeometryObject<LinearRing> {

		public Polygon(JSONArray ja) {
			for (int i = 0; i < ja.size(); i++) {
				JSONArray ringArr = (JSONArray) ja.get(i);
				ringArr = LinearRing.validate(ringArr);
				if (ringArr != null) {
					LinearRing lr = new LinearRing(ringArr);
					data.add(lr);
				}
			}
		}

		/**
		 * Compares the ring lists through their string form and returns the message on any
		 * difference, else "".
		 */
		public String compareTo(Polygon polygon) {
			String thisPolygonStr = this.data.toString();
			String otherPolygonStr = polygon.getData().toString();
			if (!thisPolygonStr.equals(otherPolygonStr)) {
				return "not the same polygons";
			}
			return "";
		}

		public JSONArray getJSONArray() {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < data.size(); i++) {
				ja.add(data.get(i).getJSONArray());
			}
			return ja;
		}
	}

	public static class MultiPolygon extends GeometryObject<Polygon> {

		public MultiPolygon(JSONArray ja) {
			for (int i = 0; i < ja.size(); i++) {
				JSONArray polygonArr = (JSONArray) ja.get(i);
				Polygon polygon = new Polygon(polygonArr);
				// A polygon whose rings were all rejected serializes to an empty array and is not
				// kept, so indices into data can differ from those of the input array.
				if (!polygon.getJSONArray().isEmpty()) {
					data.add(polygon);
				}
			}
		}

		public JSONArray getJSONArray() {
			JSONArray ja = new JSONArray();
			for (int i = 0; i < data.size(); i++) {
				ja.add(data.get(i).getJSONArray());
			}
			return ja;
		}
	}

	// ==============================
	// ==========Top of Class========
	// ==============================

	public GeoJSONCoordinates() {

	}

	/**
	 * The nested objects are built at once; type must be non-null, since createObjectFromArray
	 * calls equals on it.
	 */
	public GeoJSONCoordinates(String type, JSONArray ja) {
		this.type = type;
		this.createObjectFromArray(ja);
	}

	public Object getCoordinates() {
		return this.coordinates;
	}

	private void createObjectFromArray(JSONArray ja) {

		if (type.equals("Polygon")) {
			coordinates = new Polygon(ja);
		} else if (type.equals("MultiPolygon")) {
			coordinates = new MultiPolygon(ja);
		} else {
			coordinates = null;
		}
	}

	/**
	 * Returns "" when nothing differs. Beyond the type check, only Polygon coordinates are
	 * compared in detail; other coordinates are compared as a whole.
	 */
	public String compareTo(GeoJSONCoordinates geoJSONCoordinates) {
		StringBuffer sb = new StringBuffer();
		if (!this.type.equals(geoJSONCoordinates.getType())) {
			return "Different types";
		}
		// toString prints "[]" for the null coordinates of other types
		String thisCoordString = this.toString();
		String compareToString = geoJSONCoordinates.toString();
		if (!thisCoordString.equals(compareToString)) {
			if (this.type.equals("Polygon")) {
				Polygon thisPolygon = (Polygon) coordinates;
				Polygon compareToPolygon = (Polygon) geoJSONCoordinates.getCoordinates();
				sb.append(thisPolygon.compareTo(compareToPolygon));
			} else {
				sb.append("not the same polygons");
			}
		}

		return sb.toString();
	}

	public String comparePolygons(JSONArray local, JSONArray remote) {
		StringBuffer sb = new StringBuffer();
		// Only the first ring of each argument, the outer ring in GeoJSON, is compared; each
		// argument is the coordinates array of a Polygon.
		remote = (JSONArray) remote.get(0);
		local = (JSONArray) local.get(0);
		List<LatLong> localList = new ArrayList<LatLong>();
		for (int i = 0; i < local.size(); i++) {
			if (local.get(i) instanceof Double) {
				System.out.println();
			}
			LatLong latLong = new LatLong((JSONArray) local.get(i));
			localList.add(latLong);
		}
		List<LatLong> remoteList = new ArrayList<LatLong>();
		// Positions are matched by LatLong.equals, so order and repeats are ignored. Example:
		// local [[0,0],[1,0]] and remote [[0,0],[2,0]] give "Not found in the first list:[2.0,
		// 0.0]" and then "Not found in the second list:[1.0, 0.0]", each on its own line.
		for (int i = 0; i < remote.size(); i++) {
			LatLong latLong = new LatLong((JSONArray) remote.get(i));
			remoteList.add(latLong);
			if (!localList.contains(latLong)) {
				sb.append("Not found in the first list:" + latLong + "\n");
			}
		}
		for (int i = 0; i < localList.size(); i++) {
			LatLong latLong = localList.get(i);
			if (!remoteList.contains(latLong)) {
				sb.append("Not found in the second list:" + latLong + "\n");
			}
		}

		return sb.toString();
	}

	public String getType() {
		return type;
	}

	/**
	 * Builds a fresh array from the parsed objects rather than the input, so dropped positions and
	 * closed rings show in the result.
	 */
	public JSONArray getJSONArray() {
		if (this.coordinates == null) {
			return new JSONArray();
		}
		if (coordinates instanceof Polygon) {
			Polygon polygon = (Polygon) coordinates;
			return polygon.getJSONArray();

		} else if (coordinates instanceof MultiPolygon) {
			MultiPolygon multiPolygon = (MultiPolygon) coordinates;
			return multiPolygon.getJSONArray();
		}

		return null;
	}

	public String toString() {
		if (this.coordinates == null) {
			return ("[]");
		}
		return coordinates.toString();
	}

	/**
	 * Only a MultiPolygon can be split. The chosen polygon is serialized and parsed again into a
	 * new Polygon-typed object, so changes to the result leave this one unchanged. An index at or
	 * past the end gives null.
	 */
	public GeoJSONCoordinates get(int index) {
		if (!this.type.equals("MultiPolygon")) {
			return null;
		}
		List<?> coordList = coordinates.getData();
		if (index >= coordList.size()) {
			return null;
		}
		Polygon polygon = (Polygon) coordList.get(index);
		return new GeoJSONCoordinates("Polygon", polygon.getJSONArray());

	}

	/**
	 * Removes, from the live data list, the polygon of a MultiPolygon or the ring of a Polygon at
	 * index, so later getJSONArray, toString and get calls see the shorter list.
	 */
	public void remove(int index) {
		List<?> list = coordinates.getData();
		list.remove(index);
	}
}

package com.ibm.athena.smartermaps.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.math.BigDecimal;

public class MapsUtilities {
	// Maps file modification variable
	private enum ModificationType {
		RESIZE, MOVE
	}

	/**
	 * Modification type, offsets, factor and bases are instance state shared across calls.
	 * reducePart and movePart set them, and calling modifySpec alone repeats the last
	 * modification.
	 */
	private ModificationType modifType = ModificationType.RESIZE;

	/**
	 * Remove all regions matching name from geoJSON object
	 * @param geoJSON
	 * @param name
	 * @return
	 */
	public JSONObject removePart(JSONObject geoJSON, String name) {
		JSONArray features = (JSONArray) geoJSON.get("features");
		JSONArray newFeatures = new JSONArray();

		for (int i = 0; i < features.size(); i++) {
			JSONObject feature = (JSONObject) features.get(i);
			JSONObject properties = (JSONObject) feature.get("properties");
			// Matching is exact and case-sensitive; features is replaced, so geoJSON is changed in
			// place.
			if (!properties.get("name").equals(name)) {
				newFeatures.add(feature);
			}
		}
		geoJSON.put("features", newFeatures);
		return geoJSON;
	}

	/**
	 * Resize regions matching name by factor
	 * @param geoJSON
	 * @param name
	 * @param rFactor
	 * @return
	 */
	public JSONObject reducePart(JSONObject geoJSON, String name, double rFactor) {
		baseLong = 200.00;
		baseLat = 200.00;
		resizeFactor = rFactor;
		modifType = ModificationType.RESIZE;
		return modifySpec(geoJSON, name);
	}

	/**
	 * Apply the current modification to the coordinates of all regions
	 * matching name
	 * @param geoJSON
	 * @param name
	 * @return
	 */
	public JSONObject modifySpec(JSONObject geoJSON, String name) {
		JSONArray features = (JSONArray) geoJSON.get("features");
		for (int i = 0; i < features.size(); i++) {
			JSONObject feature = (JSONObject) features.get(i);
			JSONObject properties = (JSONObject) feature.get("properties");
			String featureName = (String) properties.get("name");
			if (featureName.equals(name)) {
				JSONObject geometry = (JSONObject) feature.get("geometry");
				JSONArray coord = (JSONArray) geometry.get("coordinates");
				JSONArray newCoord = modifyCoordinatesArray(coord);
				geometry.put("coordinates", newCoord);
			}
		}
		return geoJSON;
	}

	/**
	 * Recursive function to modify all coordinate at its lowest level
	 * @param coordinatesObjArr
	 * @return
	 */
	private JSONArray modifyCoordinatesArray(JSONArray coordinatesObjArr) {
		JSONArray newCoordinatesObjArr = new JSONArray();

		// A position is recognized by a number as first element (a Double, or a Long for a whole
		// number) and is treated as [longitude, latitude]; elements after the first two are not
		// copied.
		if (coordinatesObjArr.get(0) instanceof Number) {
			Double longitude = ((Number) coordinatesObjArr.get(0)).doubleValue();
			Double latitude = ((Number) coordinatesObjArr.get(1)).doubleValue();

			longitude = processLong(longitude);
			latitude = processLat(latitude);

			longitude = formatCoordinate(longitude);
			latitude = formatCoordinate(latitude);

			newCoordinatesObjArr.add(longitude);
			newCoordinatesObjArr.add(latitude);

		} else {

			for (int j = 0; j < coordinatesObjArr.size(); j++) {

				JSONArray coordinatesObjSubArray = (JSONArray) coordinatesObjArr.get(j);

				newCoordinatesObjArr.add(modifyCoordinatesArray(coordinatesObjSubArray));
			}
		}

		return newCoordinatesObjArr;
	}

	/**
	 * Round coordinate to two decimal places
	 * @param dlatlong
	 * @return
	 */
	private Double formatCoordinate(Double dlatlong) {
		// Half-up rounding to two places, e.g. 12.3456 -> 12.35.
		int decimalPlaces = 2;
		BigDecimal bd_Latlong = new BigDecimal(dlatlong.doubleValue());
		bd_Latlong = bd_Latlong.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
		dlatlong = bd_Latlong.doubleValue();
		return dlatlong;
	}

	// Maps file modification default values
	private int longDiff = -1000;
	private int latDiff = -1000;
	private double resizeFactor = 1.0;
	/**
	 * 200.00 lies outside valid longitude and latitude and means "no base yet". The first resized
	 * point becomes the base and is left unchanged. Each reducePart call starts without a base, so
	 * the base carries over to later features of that call only.
	 */
	private double baseLong = 200.00;
	private double baseLat = 200.00;
	
	private Double processLat(Double d) {
		Double result = null;
		if (modifType == ModificationType.MOVE) {
			// MOVE adds whole-degree offsets with no wrapping or clamping.
			result = d + latDiff;
		} else {
			if (baseLat == 200.00) {
				baseLat = d;
				result = d;
			} else {
				// Scales the distance from the base, e.g. base 10, d 14, factor 0.5 -> 12.
				result = baseLat + (d - baseLat) * resizeFactor;
			}
		}
		return result;
	}

	private Double processLong(Double d) {
		if (modifType == ModificationType.MOVE) {
			return d + longDiff;
		} else {
			if (baseLong == 200.00) {
				baseLong = d;
				return d;
			} else {
				return baseLong + (d - baseLong) * resizeFactor;
			}

		}
	}

	/**
	 * Move regions matching name by diffLong with x axis and diffLat with y axis
	 * @param geoJSON
	 * @param name
	 * @param diffLong
	 * @param diffLat
	 * @return
	 */
	public JSONObject movePart(JSONObject geoJSON, String name, int diffLong, int diffLat) {
		modifType = ModificationType.MOVE;
		longDiff = diffLong;
		latDiff = diffLat;
		return modifySpec(geoJSON, name);
	}

	// Longitude of the Urals, the eastern edge of European Russia
	private static final double URALS_LONGITUDE = 60.0;

	/**
	 * Keep the European part of Russia: polygons east of the date line (a negative longitude
	 * in the outer ring) and polygons wholly east of the Urals are left out, and longitudes
	 * past the Urals are brought back to them so that every ring stays valid.
	 * @param coordinates Polygon or MultiPolygon coordinates of Russia
	 * @return MultiPolygon coordinates of European Russia
	 */
	public JSONArray processEuropeanRussia(JSONArray coordinates) {
		JSONArray polygons = coordinates;
		// A Polygon's first ring starts with a position, whose first element is a Double
		JSONArray firstRing = (JSONArray) coordinates.get(0);
		if (((JSONArray) firstRing.get(0)).get(0).getClass() == Double.class) {
			polygons = new JSONArray();
			polygons.add(coordinates);
		}

		JSONArray newPolygons = new JSONArray();
		for (int i = 0; i < polygons.size(); i++) {
			JSONArray polygon = (JSONArray) polygons.get(i);
			JSONArray outerRing = (JSONArray) polygon.get(0);
			boolean eastOfDayChangeLine = false;
			boolean westOfUrals = false;
			for (int j = 0; j < outerRing.size(); j++) {
				Double longitude = (Double) ((JSONArray) outerRing.get(j)).get(0);
				eastOfDayChangeLine = eastOfDayChangeLine || longitude < 0.0;
				westOfUrals = westOfUrals || longitude < URALS_LONGITUDE;
			}
			if (eastOfDayChangeLine || !westOfUrals) {
				continue;
			}

			JSONArray newPolygon = new JSONArray();
			for (int r = 0; r < polygon.size(); r++) {
				JSONArray ring = (JSONArray) polygon.get(r);
				JSONArray newRing = new JSONArray();
				for (int j = 0; j < ring.size(); j++) {
					JSONArray position = (JSONArray) ring.get(j);
					JSONArray newPosition = new JSONArray();
					newPosition.add(Math.min((Double) position.get(0), URALS_LONGITUDE));
					newPosition.add(position.get(1));
					newRing.add(newPosition);
				}
				newPolygon.add(newRing);
			}
			newPolygons.add(newPolygon);
		}
		return newPolygons;
	}

	/**
	 * Collapse extra whitespace and remove whitespace before periods
	 * @param inputName
	 * @return
	 */
	public static String removeExtraWS(String inputName){
		String name = inputName.trim();
		name = name.replaceAll("\\s+", " ").replaceAll("\\s+\\.", ".");
		return name;
	}

	public static String removeLastChar(String name) {
		return name.substring(0,name.length()-1);
	}
}

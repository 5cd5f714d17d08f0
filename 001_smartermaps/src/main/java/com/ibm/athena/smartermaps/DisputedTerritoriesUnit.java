/*
 * Rewrites a map's GeoJSON so that disputed regions are drawn under the country chosen by the
 * caller's precedence flags. processDisputedTerritories runs the China step, then the optional
 * West Bank step, then the India/Pakistan step, and each step first checks the map's "mapName".
 * Inside one map, changeParent drops the moved feature and appends its coordinates to the new
 * parent's geometry. addArea instead copies a feature from another country's stored GeoJSON into
 * the map. Each step edits the passed JSONObject in place, using LocationEntry fields looked up
 * from the shared LocationIndexer when an instance is built.
 */
package com.ibm.athena.smartermaps;

import com.ibm.athena.smartermaps.model.LocationEntry;
import com.ibm.athena.smartermaps.model.LocationIndexer;
import com.ibm.athena.smartermaps.model.LocationIndexer.DisputedTerritories;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class DisputedTerritoriesUnit {
	/**
	 * The single indexer instance is shared by all objects of this class and backs every name
	 * lookup, alias match and stored GeoJSON read below.
	 */
	private static final LocationIndexer indexer = LocationIndexer.getInstance();
	/**
	 * Each entry field takes the first id the indexer returns for its name, and the lookup runs
	 * once per instance when it is constructed.
	 */
	private LocationEntry entryChina = indexer.getLocation(indexer.getLocationIds("China").get(0));
	private LocationEntry entryTaiwan = indexer.getLocation(indexer.getLocationIds("Taiwan").get(0));
	private LocationEntry entryHongKong = indexer.getLocation(indexer.getLocationIds("Hong Kong").get(0));
	private LocationEntry entryMacao = indexer.getLocation(indexer.getLocationIds("Macao").get(0));
	private LocationEntry entryIsrael = indexer.getLocation(indexer.getLocationIds("Israel").get(0));
	private LocationEntry entryWestBank = indexer.getLocation(indexer.getLocationIds("West Bank").get(0));
	private LocationEntry entryJammuAndKashmir = indexer.getLocation(indexer.getLocationIds("Jammu and Kashmir").get(0));
	private LocationEntry entryPakistan = indexer.getLocation(indexer.getLocationIds("Pakistan").get(0));
	private LocationEntry entryIndia = indexer.getLocation(indexer.getLocationIds("India").get(0));
	private LocationEntry entryNorthernAreas = indexer.getLocation(indexer.getLocationIds("Northern Areas").get(0));
	
	/**
	 * An empty list means default handling: Hong Kong, Macao and Taiwan merge into China, and the
	 * India-precedence branch runs. With TaiwanPrecedence set, Hong Kong and Macao still merge into
	 * China and Taiwan stays apart.
	 */
	void processDisputedTerritories(JSONObject geoJSON, List<DisputedTerritories> dTerritories){
		if (dTerritories.isEmpty()){
			processChina(geoJSON, dTerritories);
			processIndiaPakistan(geoJSON, dTerritories);
			return;
		}
		processChina(geoJSON, dTerritories);
		
		// The West Bank joins Israel only with IsraelPrecedence set and only on these three maps,
		// and every other map keeps it as its own feature.
		if (dTerritories.contains(DisputedTerritories.IsraelPrecedence)){
			final String maps[] = {"World", "Asia", "Western Asia"};
			String mapName = (String)geoJSON.get("mapName");
			if (Arrays.asList(maps).contains(mapName))
				changeParent(geoJSON, entryWestBank, entryIsrael);
		}
		
		// Only PakistanPrecedence selects the Pakistan branch, so any other flag set, such as
		// TaiwanPrecedence alone, gets the India handling.
		processIndiaPakistan(geoJSON, dTerritories);
	}
	
	/**
	 * On World, Asia and Eastern Asia maps the regions are merged into China's geometry, and only
	 * if China's feature is present. On the China map they are absent, so copies are added as
	 * separate features instead.
	 */
	@SuppressWarnings("unchecked")
	private void processChina(JSONObject map, List<DisputedTerritories> dTerritories) {
		final String maps[] = {"World", "Asia", "Eastern Asia", "China"};
		String mapName = (String)map.get("mapName");
		if (!Arrays.asList(maps).contains(mapName))
			return;
		if (!mapName.equals("China")){
			JSONObject featureChina = getFeatureForName((JSONObject)map.get("geojson"), entryChina);
			if (featureChina != null){
				changeParent(map, entryHongKong, entryChina);
				changeParent(map, entryMacao, entryChina);
				if (!dTerritories.contains(DisputedTerritories.TaiwanPrecedence))
					changeParent(map, entryTaiwan, entryChina);
			}
		}
		else{
			// The Eastern Asia GeoJSON is the source of the Hong Kong, Macao and Taiwan features
			// that the China map lacks.
			LocationEntry entryEastAsia = indexer.getLocation(indexer.getLocationIds("Eastern Asia").get(0));
			JSONObject geoJSON = null;
			JSONObject mapGeojson = (JSONObject)map.get("geojson");
			JSONArray features = (JSONArray)mapGeojson.get("features");
			JSONObject propObj = null;
				try {
					// Parsing the stored string builds new objects, so the property edits below
					// change only the copies added to this map.
					geoJSON = JSONObject.parse(entryEastAsia.getGeoJSON());
					JSONObject featureHongKong = getFeatureForName(geoJSON, entryHongKong);
					if (featureHongKong != null){
						propObj = (JSONObject) featureHongKong.get("properties");
						// Each copied feature keeps its geometry, drops pop and SUBREGION, and
						// reports China as its ADMIN.
						propObj.remove("pop"); 
						propObj.remove("SUBREGION");
						propObj.put("ADMIN", "China");
						features.add(featureHongKong);
					}
					JSONObject featureMacao = getFeatureForName(geoJSON, entryMacao);
					if (featureMacao != null){
						propObj = (JSONObject) featureMacao.get("properties");
						propObj.remove("pop");
						propObj.remove("SUBREGION");
						propObj.put("ADMIN", "China");
						features.add(featureMacao);
					}
					if (!dTerritories.contains(DisputedTerritories.TaiwanPrecedence)){
						JSONObject featureTaiwan = getFeatureForName(geoJSON, entryTaiwan);
						if (featureTaiwan != null){
							propObj = (JSONObject) featureTaiwan.get("properties");
							propObj.remove("pop");
							propObj.remove("SUBREGION");
							propObj.put("ADMIN", "China");
							features.add(featureTaiwan);
						}
					}
				} catch (IOException e) {
					// A parse failure is printed, and any features already appended before it stay
					// in the map.
					e.printStackTrace();
				} 
		}		
	}

	/**
	 * With PakistanPrecedence, Jammu and Kashmir moves from India to Pakistan. Otherwise Northern
	 * Areas moves from Pakistan to India. Both branches add the region as a feature through
	 * addArea, cut a fixed run of vertices from the losing country, and append the region's
	 * coordinates to the gaining country.
	 */
	@SuppressWarnings("unchecked")
	private void processIndiaPakistan(JSONObject geoJSON, List<DisputedTerritories> dTerritories) {
		final String maps[] = {"World", "Asia", "Southern Asia", "India", "Pakistan"};
		String mapName = (String)geoJSON.get("mapName");

		if (!Arrays.asList(maps).contains(mapName))
			return;
		
		if (dTerritories.contains(DisputedTerritories.PakistanPrecedence)){
			try {
				// addArea acts only on the India and Pakistan maps.
				addArea(geoJSON, entryJammuAndKashmir, entryPakistan);
				// If the map has no India feature, the branch stops here, after addArea has
				// already acted.
				JSONObject featureIndia = getFeatureForName((JSONObject)geoJSON.get("geojson"), entryIndia);
				if (featureIndia == null)
					return;
				List<Integer> idsIndia = indexer.getLocationIds("India");
				// India's stored GeoJSON supplies the Jammu and Kashmir outline, and it is parsed
				// fresh on each call.
				String stringGeoJSONIndia = indexer.getLocation(idsIndia.get(0)).getGeoJSON();
				JSONObject geoJSONIndia;
				geoJSONIndia = JSONObject.parse(stringGeoJSONIndia);
				
				JSONObject geometryObjIndia = (JSONObject) featureIndia.get("geometry");
				JSONArray coordinatesObjArrIndia = (JSONArray) geometryObjIndia.get("coordinates");
				JSONArray polygonIndiaArr = null, polygonIndia = null;
				// India keeps its vertices from index 17 up to size minus 27, exclusive. For a
				// ring of 300 points that means indices 17 to 272, which is 256 points.
				int ind1 = 17, ind2 = 27;
				int size = coordinatesObjArrIndia.size();
				// Only the first ring of India's last coordinates entry is cut, and that ring's
				// other rings are not carried into the result.
				polygonIndiaArr = (JSONArray)coordinatesObjArrIndia.get(size-1);
				polygonIndia = (JSONArray)polygonIndiaArr.get(0);
				JSONArray newPolygonIndia = new JSONArray();
				int lenP = polygonIndia.size();
				for (int i = ind1; i < lenP - ind2; i++)
					newPolygonIndia.add(polygonIndia.get(i));
				
				JSONObject featureJammuKashmir = getFeatureForName(geoJSONIndia, entryJammuAndKashmir);
				JSONObject geometryObjJammuKashmir = (JSONObject) featureJammuKashmir.get("geometry");
				JSONArray coordinatesObjArrJammuKashmir = (JSONArray) geometryObjJammuKashmir.get("coordinates");
				JSONArray polygonJammuKashmirArr = (JSONArray)coordinatesObjArrJammuKashmir.get(0);	
				int len = polygonJammuKashmirArr.size();
				// The first element of Jammu and Kashmir's coordinates is read backwards at index
				// len-i-1. For len 500 the loop covers i from 180 to 382 and appends entries 319
				// down to 117.
				for (int i = 180; i < len - 117; i++) 
					newPolygonIndia.add(polygonJammuKashmirArr.get(len - i - 1));
				
				// India's coordinates become just two entries: its original first entry and the
				// rebuilt polygon.
				JSONArray newPolygonIndiaArr = new JSONArray(); 
				newPolygonIndiaArr.add(newPolygonIndia);
				JSONArray newCoordinatesObjArr = new JSONArray();
				newCoordinatesObjArr.add(coordinatesObjArrIndia.get(0));
				newCoordinatesObjArr.add(newPolygonIndiaArr);
				geometryObjIndia.put("coordinates", newCoordinatesObjArr);
				featureIndia.put("geometry", geometryObjIndia);
				
				JSONObject featurePakistan = getFeatureForName((JSONObject)geoJSON.get("geojson"), entryPakistan);
				if (featurePakistan != null){
					JSONObject geometryObjPakistan = (JSONObject) featurePakistan.get("geometry");
					JSONArray coordinatesObjArrPakistan = (JSONArray) geometryObjPakistan.get("coordinates");
					// Jammu and Kashmir's entire coordinates array is appended to Pakistan's as
					// one more entry.
					coordinatesObjArrPakistan.add(coordinatesObjArrJammuKashmir);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{ //India precedance or default
			try {
				addArea(geoJSON, entryNorthernAreas, entryIndia);
				JSONObject featurePakistan = getFeatureForName((JSONObject)geoJSON.get("geojson"), entryPakistan);
				if (featurePakistan == null){
					return;
				}
				List<Integer> idsPakistan = indexer.getLocationIds("Pakistan");
				String stringGeoJSONPakistan = indexer.getLocation(idsPakistan.get(0)).getGeoJSON();
				JSONObject geoJSONPakistan = JSONObject.parse(stringGeoJSONPakistan);
				
				JSONObject geometryObjPakistan = (JSONObject) featurePakistan.get("geometry");
				JSONArray coordinatesObjArrPakistan = (JSONArray) geometryObjPakistan.get("coordinates");
				JSONArray polygonPakistanArr = null, polygonPakistan = null;
				// Pakistan keeps indices 20 up to size minus 2, exclusive. For 150 points that
				// means indices 20 to 147, which is 128 points.
				int ind1 = 20, ind2 = 2;
				polygonPakistanArr = (JSONArray)coordinatesObjArrPakistan.get(0);
				polygonPakistan = (JSONArray)polygonPakistanArr.get(0);
				JSONArray newPolygonPakistan = new JSONArray();
				int lenP = polygonPakistan.size();
				for (int i = ind1; i < lenP - ind2; i++)
					newPolygonPakistan.add(polygonPakistan.get(i));
				
				JSONObject featureNorthernAreas = getFeatureForName(geoJSONPakistan, entryNorthernAreas);
				JSONObject geometryObjNorthernAreas = (JSONObject) featureNorthernAreas.get("geometry");
				JSONArray coordinatesObjArrNorthernAreas = (JSONArray) geometryObjNorthernAreas.get("coordinates");
				JSONArray polygonNorthernAreasArr = (JSONArray)coordinatesObjArrNorthernAreas.get(0);	
				int lenN = polygonNorthernAreasArr.size();
				// The loop always runs i from 30 to 235 and reads lenN-i-1, so Northern Areas
				// needs at least 236 entries. For lenN 400 this appends entries 369 down to 164.
				for (int i = 30; i < 236; i++) 
					newPolygonPakistan.add(polygonNorthernAreasArr.get(lenN - i - 1));
				
				JSONArray newPolygonPakistanArr = new JSONArray(); 
				newPolygonPakistanArr.add(newPolygonPakistan);
				JSONArray newCoordinatesObjArr = new JSONArray();
				// Pakistan's coordinates become its original first entry followed by the rebuilt
				// polygon.
				newCoordinatesObjArr.add(coordinatesObjArrPakistan.get(0));
				newCoordinatesObjArr.add(newPolygonPakistanArr);
				geometryObjPakistan.put("coordinates", newCoordinatesObjArr);
				featurePakistan.put("geometry", geometryObjPakistan);
				
				JSONObject featureIndia = getFeatureForName((JSONObject)geoJSON.get("geojson"), entryIndia);
				if (featureIndia != null){
					JSONObject geometryObjIndia = (JSONObject) featureIndia.get("geometry");
					JSONArray coordinatesObjArrIndia = (JSONArray) geometryObjIndia.get("coordinates");
					// Northern Areas' full coordinates array is appended to India's as one more
					// entry.
					coordinatesObjArrIndia.add(coordinatesObjArrNorthernAreas);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only two cases act: Northern Areas on the India map, taken from Pakistan's GeoJSON, and
	 * Jammu and Kashmir on the Pakistan map, taken from India's. Every other call returns
	 * unchanged. The copied feature gets ADMIN set to the new parent's name and is appended as its
	 * own feature.
	 */
	@SuppressWarnings("unchecked")
	private void addArea(JSONObject map, LocationEntry entryToAdd, LocationEntry entryNewParent){
		JSONObject geoJSON = null;
		LocationEntry oldParentEntry = null;
		if (map.get("mapName").equals(entryIndia.getName()) && 
				entryToAdd.equals(entryNorthernAreas))
			oldParentEntry = entryPakistan;
		else if (map.get("mapName").equals(entryPakistan.getName()) && 
				entryToAdd.equals(entryJammuAndKashmir))
			oldParentEntry = entryIndia;
		else return;
		try {
			geoJSON = JSONObject.parse(oldParentEntry.getGeoJSON());
			JSONObject movedFeature = getFeatureForName(geoJSON, entryToAdd);
			if (movedFeature == null)
				return;
			JSONObject prop = (JSONObject) movedFeature.get("properties");
			prop.put("ADMIN", entryNewParent.getName());
			
			JSONObject mapGeojson = (JSONObject)map.get("geojson");
			JSONArray features = (JSONArray)mapGeojson.get("features");
			features.add(movedFeature);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Rebuilds the feature list so that every feature matching movedEntry by name or alias is
	 * dropped. The moved coordinates are merged into every feature that matches newParentEntry.
	 */
	@SuppressWarnings("unchecked")
	public void changeParent(JSONObject map, LocationEntry movedEntry, LocationEntry newParentEntry){
		JSONObject geoJSON = (JSONObject)map.get("geojson");
		JSONObject movedFeature = getFeatureForName(geoJSON, movedEntry);
		// When the moved region is not in this map, the map stays untouched.
		if (movedFeature == null)
			return;
		JSONObject geom1 = (JSONObject)movedFeature.get("geometry");
		JSONArray coord1 = (JSONArray)geom1.get("coordinates");
		JSONArray newFeaturesObjArr = new JSONArray();
		JSONArray featuresObjArr = (JSONArray) geoJSON.get("features");
		for (int i = 0; i < featuresObjArr.size(); i++) {
			JSONObject featureObj = (JSONObject)featuresObjArr.get(i);
			JSONObject propObj = (JSONObject) featureObj.get("properties");
			String name = propObj.get("name").toString();
			if (indexer.equalsNameOrAlias(name, movedEntry))
				continue;
			if (indexer.equalsNameOrAlias(name, newParentEntry)){
				JSONObject geom2 = (JSONObject)featureObj.get("geometry");
				JSONArray coord2 = (JSONArray)geom2.get("coordinates");
				// A Polygon parent is wrapped into a MultiPolygon so that further polygons can be
				// appended beside its own.
				if (geom2.get("type").equals("Polygon")){
					geom2.put("type", "MultiPolygon");
					JSONArray coord2arr = new JSONArray();
					coord2arr.add(coord2);
					coord2 = coord2arr;
					geom2.put("coordinates", coord2arr);
				}
				// The nesting depth shows the moved geometry's shape. For a Polygon, coord1[0] is
				// a ring whose first element is a point holding a number, so nbLevels ends at 3
				// and coord1 is added as one polygon. A MultiPolygon reaches 4, so its polygons
				// are added one by one.
				int nbLevels = 2;
				JSONArray levels = (JSONArray) coord1.get(0);
				while (levels.get(0) instanceof JSONArray){
					levels = (JSONArray) levels.get(0);
					nbLevels++;
				}
				if (nbLevels == 4)
					coord2.addAll(coord1);
				else
					coord2.add(coord1);
			}
			newFeaturesObjArr.add(featureObj);
		}
		// The filtered array replaces the old one on the map's geojson object, and features that
		// did not match either entry keep their order.
		geoJSON.put("features", newFeaturesObjArr);
	}
	
	public JSONObject getFeatureForName(JSONObject geoJSON, LocationEntry entry){
		// Name and alias matching is left entirely to the indexer.
		return indexer.getFeatureForName(geoJSON, entry);
	}
}

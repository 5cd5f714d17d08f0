/*
 * Loads a GeoJSON document and a numbered list of location lines from classpath resources for each
 * indexer, and keeps a static list of indexers that is built on first use. The constructor reads
 * the locations first and then the JSON. An IOException from either step is printed, and the field
 * for that step and any later one stays null. Lines of the locations resource are numbered from
 * zero.
 */
package com.ibm.athena.smartermaps.model;

import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MapIndexer {
	private static List<MapIndexer> mapList = null;
	private JSONObject geoJson = null;
	private Map<Integer, String> locations = null;

	private MapIndexer(String jsonFileName, String locationsFileName) {
		try {
			loadLocations(locationsFileName);
			loadJson(jsonFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static List<MapIndexer> getNonMapIndexers() {
		// The list is built on the first call only, and later calls return that same list, which
		// holds one indexer for the stadium files.
		if (mapList == null) {
			mapList = new ArrayList<>();
			String mapsDir = "/mapFiles/";
			mapList.add(new MapIndexer(mapsDir + "stadium_json.txt", mapsDir + "stadium_locations.txt"));
		}
		return mapList;
	}

	public void loadJson(String jsonFileName) throws IOException {
		try (InputStream inputStream = MapIndexer.class.getResourceAsStream(jsonFileName)) {
			geoJson = JSONObject.parse(inputStream);
		}
	}

	public void loadLocations(String locationsFileName) throws IOException {
		locations = new HashMap<Integer, String>();

		InputStream inputStream = MapIndexer.class.getResourceAsStream(locationsFileName);
		BufferedReader locationsReader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));

		String fileContent = null;
		try {
			// readFile reads the whole stream as UTF-8 and closes the stream in its finally block.
			fileContent = readFile(inputStream);
		} catch (Exception e) {
			inputStream.close();
			throw new IOException(" Input Stream not found: " + locationsFileName);
		}
		// StringTokenizer yields no empty tokens, so blank lines get no index, and trim removes
		// any trailing carriage return.
		StringTokenizer fileTokenizer = new StringTokenizer(fileContent, "\n");
		String line = null;
		int locPos = 0;
		while (fileTokenizer.hasMoreElements()) {
			line = (String) fileTokenizer.nextElement();
			locations.put(locPos++, line.trim());
		}
		locationsReader.close();
		inputStream.close();
	}

	private String readFile(InputStream inputStream) throws IOException {
		String fileContent = "";
		StringBuffer fileContentB = new StringBuffer();
		final int MAX_SIZE = 200000;
		char[] buffer = new char[MAX_SIZE];
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
			int nb;
			do {
				nb = reader.read(buffer, 0, MAX_SIZE);
				// end of stream reached; a chunk may be shorter than MAX_SIZE before that
				if (nb < 0)
					break;
				// Only the first nb chars are new, and the rest of the buffer may hold an earlier
				// chunk. A 5-char read appends buffer[0..5).
				if (nb < MAX_SIZE) {
					fileContentB.append(String.valueOf(buffer).substring(0, nb));
				} else
					fileContentB.append(buffer);

			} while (nb >= 0);
		} catch (Exception e) {
			return null;
		} finally {
			reader.close();
			inputStream.close();
		}
		fileContent = fileContentB.toString().trim();
		return fileContent;
	}

	public Map<Integer, String> getLocations() {
		return locations;
	}

	public JSONObject getGeoJSON() {
		return geoJson;
	}
}

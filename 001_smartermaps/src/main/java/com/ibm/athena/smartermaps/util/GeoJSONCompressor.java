package com.ibm.athena.smartermaps.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * The threshold lives in a static field shared by every call; compress sets it before each sweep
 * and resets it to 0 before returning.
 */
public class GeoJSONCompressor {
	// This is the maximum area at which a point becomes a candidate for removal
	private static double maxRemovableArea = 0;

	// Upper bound for the limit passed to compress
	private static final double removableAreaLimit = .1;

	/**
	 * Compresses the input tree to a target number of coordinate points.
	 * <p>
	 * Points are removed by their effective area; the removable area is multiplied by ten on
	 * each sweep until the number of points is at most 500 or the limit is exceeded.
	 * 
	 * @param geometryObj
	 *            The topmost object containing the GeoJSON.
	 * 
	 * @param removableArea
	 *            The removable area for the first sweep.
	 * 
	 * @param limit
	 *            The maximum removable area, capped at removableAreaLimit.
	 * 
	 * @return the compressed JSON
	 */
	public static JSONObject compress(JSONObject geometryObj, double removableArea, double limit) {

		// This library only deals with MultiPolygon or Polygon collections
		if (!("MultiPolygon".equalsIgnoreCase((String) geometryObj.get("type")))
				&& !("Polygon".equalsIgnoreCase((String) geometryObj.get("type")))) {

			setMaxRemovableArea(0);

			return geometryObj;
		}

		int size = 0;
		
		// Example: a limit of 5 is cut to 0.1. Double.MAX_VALUE, from compress(geometryObj), is not
		// cut, so the sweeps go on until at most 500 points are left.
		if (limit > removableAreaLimit && limit != Double.MAX_VALUE) {
			limit = removableAreaLimit;
		}

		do {
			// Checked before the sweep, so with removableArea 0.001 and limit 0.1 the sweeps run
			// at 0.001, 0.01 and 0.1, and then 1 stops the loop.
			if (removableArea > limit) {
				break;
			}

			setMaxRemovableArea(removableArea);

			// The returned array is dropped. Each smoothed ring is stored into its parent by set,
			// which works because Polygon and MultiPolygon coordinates are never a flat position
			// list.
			compress((JSONArray) geometryObj.get("coordinates"));

			// 0 * 10 stays 0, so after a sweep at 0 the next one starts at 1e-12.
			removableArea = (removableArea == 0) ? 1e-12 : removableArea * 10;

			size = checkQuantityOfCoorArray((JSONArray) geometryObj.get("coordinates"));
		} while (size > 500);
		
		setMaxRemovableArea(0);

		return geometryObj;
	}

	/***
	 * This method is calculating the total number of geometry points and
	 * returning the summation of points that exist in the geometry array.
	 * 
	 * @param coorArray
	 *            the coordinate array
	 * 
	 * @return summation of all the points computed by the method
	 */
	private static int checkQuantityOfCoorArray(JSONArray coorArray) {

		int size = 0;

		for (int i = 0; i < coorArray.size(); i++) {
			if (isSmoothable((JSONArray) coorArray.get(i))) {
				size += ((JSONArray) coorArray.get(i)).size();
			} else {
				size += checkQuantityOfCoorArray((JSONArray) coorArray.get(i));
			}
		}

		return size;
	}

	/**
	 * A convenience method.
	 * <p>
	 * Equivalent to compress(geometryObj, 0, Double.MAX_VALUE): the removable area is not capped,
	 * so a Polygon or MultiPolygon comes down to at most 500 points (as long as it has at most
	 * 250 rings, since the two endpoints of each ring are always kept).
	 * 
	 * @param geometryObj
	 *            The topmost of the GeoJSON tree
	 * 
	 * @return See {@link GeoJSONCompressor#compress(JSONObject, double, double)}
	 */
	public static JSONObject compress(JSONObject geometryObj) {
		return compress(geometryObj, 0, Double.MAX_VALUE);
	}

	/**
	 * Compresses coordinates to an algorithmically determined minimum
	 * 
	 * @param coorArray
	 *            GeoJSON coordinate array
	 * 
	 * @return the compressed array
	 */
	private static JSONArray compress(JSONArray coorArray) {

		if (isSmoothable(coorArray)) {
			return smooth(coorArray);
		}

		for (int i = 0; i < coorArray.size(); i++) {
			coorArray.set(i, compress((JSONArray) coorArray.get(i)));
		}

		return coorArray;
	}

	/**
	 * Checks to see if this is a set of xy coords or a deeper collection
	 * 
	 * @param coorArray
	 *            The JSONArray to check
	 * 
	 * @return true if the JSONArray consists of pairs of doubles.
	 *         Otherwise false
	 */
	private static boolean isSmoothable(JSONArray coorArray) {

		// A null or empty array at any level throws, which aborts the whole compression.
		if (coorArray == null || coorArray.size() == 0) {
			throw new RuntimeException("Invalid geojson!");
		}

		Object coordinates = coorArray.get(0);

		if (coordinates == null || !(coordinates instanceof JSONArray))
			throw new RuntimeException("Incorrect geojson input!");

		JSONArray tmp = (JSONArray) coordinates;

		// Only the first element is inspected. A position with a non-Double value, such as an
		// integer, or with a third value makes this false, so recursion goes into the position
		// itself and throws on the number.
		return tmp.size() == 2 && (tmp.get(0) instanceof Double) && (tmp.get(1) instanceof Double);

	}

	/**
	 * Removes the inner points of a coordinate array whose effective area is at most
	 * the max removable area, smallest first. The endpoints are always kept.
	 * 
	 * @param coorArray
	 *            GeoJSON coordinate array
	 * 
	 * @return Compressed array
	 */
	private static JSONArray smooth(JSONArray coorArray) {
		// Needs at least two positions. The first and last are never queued, so a closed ring
		// stays closed.
		ArrayList<Integer> toDelete = new ArrayList<Integer>();
		// Create priority queue with a custom comparator to create a minimum heap
		PriorityQueue<Coordinate> queue = new PriorityQueue<Coordinate>(coorArray.size(), comparator);

		ArrayList<Coordinate> originalCoorList = new ArrayList<Coordinate>(coorArray.size());

		// Create Coordinate objects based on the input coordinates
		for (int i = 0; i < coorArray.size(); i++) {
			JSONArray tmp = (JSONArray) coorArray.get(i);

			originalCoorList.add(new Coordinate(((Double) tmp.get(0)).doubleValue(), ((Double) tmp.get(1)).doubleValue(),
					i));
		}

		originalCoorList.get(0).setNext(originalCoorList.get(1));
		int n = originalCoorList.size() - 1;
		for (int i = 1; i < n; i++) {
			originalCoorList.get(i).setPrevious(originalCoorList.get(i - 1));
			originalCoorList.get(i).setNext(originalCoorList.get(i + 1));
			originalCoorList.get(i).setArea(originalCoorList.get(i).computeArea());
			queue.add(originalCoorList.get(i));
		}
		originalCoorList.get(originalCoorList.size() - 1).setPrevious(originalCoorList.get(originalCoorList.size() - 2));

		while ((!queue.isEmpty()) && (isRemovable(queue.peek()))) {
			Coordinate removeIt = queue.poll();
			toDelete.add(removeIt.getIndex());
			// Unlink before updating the neighbours so their areas are recomputed against their
			// new neighbours.
			removeIt.getPrevious().setNext(removeIt.getNext());
			removeIt.getNext().setPrevious(removeIt.getPrevious());
			update(removeIt.getPrevious(), queue);
			update(removeIt.getNext(), queue);
		}
		JSONArray tmpArray = new JSONArray();
		tmpArray.addAll(coorArray);
		n = toDelete.size();
		for (int i = 0; i < n; i++) {
			// Deletion is by original index, which equals the position in coorArray.
			tmpArray.set(toDelete.get(i), null);
		}

		JSONArray compressed = new JSONArray();
		n = tmpArray.size();
		for (int i = 0; i < n; i++) {
			if (tmpArray.get(i) != null) {
				compressed.add(tmpArray.get(i));
			}
		}

		return compressed;
	}

	/**
	 * Re-calculates the area of a coordinate and updates its place in the queue
	 * 
	 * @param coor
	 *            The coordinate to update
	 * 
	 * @param queue
	 *            The queue the coordinate is in
	 */
	private static void update(Coordinate coor, PriorityQueue<Coordinate> queue) {
		// Make sure this isn't an endpoint
		if (coor.getPrevious() == null || coor.getNext() == null) {
			return;
		}

		// Update the area of the coordinate
		queue.remove(coor);
		// The entry was taken out first because PriorityQueue does not reorder on a changed key;
		// it goes back in with the new area.
		coor.setArea(coor.computeArea());
		queue.add(coor);
	}

	/**
	 * Returns whether or not the input coordinate has an area below the max
	 * removable area
	 * 
	 * @param coor
	 *            Coordinate to check
	 * 
	 * @return true if and only if the coordinate area is at most the max removable area
	 */
	private static boolean isRemovable(Coordinate coor) {
		// The test is inclusive, so at a threshold of 0, collinear points with area 0 are still
		// removed.
		return (coor.getArea() <= getMaxRemovableArea());
	}

	public static double getMaxRemovableArea() {
		return maxRemovableArea;
	}

	public static void setMaxRemovableArea(double maxRemovableArea) {
		GeoJSONCompressor.maxRemovableArea = maxRemovableArea;
	}

	// Comparator to compare two coordinates based on their area
	private static final Comparator<Coordinate> comparator = new Comparator<Coordinate>() {

		@Override
		public int compare(Coordinate c1, Coordinate c2) {
			if (c1.getArea() < c2.getArea()) {
				return -1;
			} else if (c1.getArea() > c2.getArea())
				return 1;
			else
				return 0;
		}

	};
}

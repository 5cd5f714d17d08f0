package com.ibm.athena.smartermaps;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Computes a padded rectangle around the map features named by a list of locations, then cuts
 * every map feature to that rectangle, rounding coordinates to two decimals.
 */
public class BoundingRegion {

  // the coordinates of the maximum bounding rectangle
  private double longMin = 0.0;
  private double latMin = 0.0;
  private double longMax = 0.0;
  private double latMax = 0.0;

  // the borders of the bounding rectangle
  private Line2D.Double topBorder = null;
  private Line2D.Double bottomBorder = null;
  private Line2D.Double leftBorder = null;
  private Line2D.Double rightBorder = null;

  // The default increase of the region to compensate for neighbouring regions
  private static int defaultPercent = 10;
  private static int maxPercent = 500;
  private int topPercent = defaultPercent;
  private int bottomPercent = defaultPercent;
  private int leftPercent = defaultPercent;
  private int rightPercent = defaultPercent;
  
  private boolean boundingRegionFlag = false;

  private void initBorders() {
    // These values are outside every valid longitude and latitude, so the first point seen sets
    // both the minimum and the maximum.
    longMin = 200.0;
    latMin = 200.0;
    longMax = -200.0;
    latMax = -200.0;
  }
  
  public boolean isBoundingRegion() {
    return boundingRegionFlag;
  }

  /**
   * Uses the margins last read by setProperties, or 10 percent each otherwise. The call overwrites
   * this instance's rectangle and borders, so one instance serves one generation at a time.
   */
  public JSONObject generateBoundingRegion(List<ISMLocation> sMLocations, JSONObject smallestRegion) throws Exception {
    return generateBoundingRegion(sMLocations, smallestRegion, topPercent, bottomPercent, leftPercent, rightPercent);
  }

  @SuppressWarnings({ "unchecked" })
  public JSONObject generateBoundingRegion(List<ISMLocation> sMLocations, JSONObject smallestRegion, int topPercent,
          int bottomPercent, int leftPercent, int rightPercent)
          throws Exception {

    // checking if the parameters are correct
    if ((topPercent < 0) || (topPercent > maxPercent)) {
      // Out-of-range values fall back to the default of 10 rather than being clamped to 0 or 500.
      // These are the parameters, which shadow the fields, so the fields stay unchanged.
      topPercent = defaultPercent;
    }
    if ((bottomPercent < 0) || (bottomPercent > maxPercent)) {
      bottomPercent = defaultPercent;
    }
    if ((leftPercent < 0) || (leftPercent > maxPercent)) {
      leftPercent = defaultPercent;
    }
    if ((rightPercent < 0) || (rightPercent > maxPercent)) {
      rightPercent = defaultPercent;
    }

    // initialisation of the extremities of the bounding rectangle
    initBorders();

    JSONObject geojsonMap = (JSONObject) smallestRegion.get("geojson");

    // the list of the names of the cities
    JSONObject geojsonCities = (JSONObject) geojsonMap.get("cities");
    // Names of the city points. A feature with one of these names is then left out of the
    // rectangle, since its city point already counts.
    ArrayList<String> cityNames = new ArrayList<String>();

    if (geojsonCities != null) {
      // searching all the locations in the cities json object
      JSONArray featuresObjArr = (JSONArray) geojsonCities.get("features");

      for (int i = 0; i < featuresObjArr.size(); i++) {
        JSONObject featureObj = (JSONObject) featuresObjArr.get(i);
        JSONObject geometryObj = (JSONObject) featureObj.get("geometry");
        String type = (String) geometryObj.get("type");
        JSONArray coordinatesObjArr = (JSONArray) geometryObj.get("coordinates");
        JSONObject propObj = (JSONObject) featureObj.get("properties");
        String name = (String) propObj.get("name");
        cityNames.add(name);
        if (!type.equals("Point")) {
          throw new Exception("Error in the city geojson: the element is not a point");
        } else {
          // if it is a point
          double longit = (Double) coordinatesObjArr.get(0);
          double lat = (Double) coordinatesObjArr.get(1);
          increaseBoundingRectangle(longit, lat);
        }
      }
    }

    // searching all the locations in the main features of the map
    JSONArray featuresObjArr = (JSONArray) geojsonMap.get("features");
    for (int i = 0; i < featuresObjArr.size(); i++) {
      JSONObject featureObj = (JSONObject) featuresObjArr.get(i);
      JSONObject geometryObj = (JSONObject) featureObj.get("geometry");
      String type = (String) geometryObj.get("type");
      JSONArray coordinatesObjArr = (JSONArray) geometryObj.get("coordinates");


      JSONObject propObj = (JSONObject) featureObj.get("properties");
      String name = (String) propObj.get("name");

      // Features not matching any location do not enlarge the rectangle. They are still cut below
      // and kept if any part lies inside.
      if (iLocationsContain(sMLocations, name) && !cityNames.contains(name)) {

        if (type.equals("Polygon")) {
          // if the map holds a single feature then the smallestRegion will be used as the bounding region.
          if (featuresObjArr.size() == 1) {
            return smallestRegion;
          }
          // Only the outer ring is used, since holes lie within it.
          JSONArray polygon = (JSONArray) coordinatesObjArr.get(0);
          increaseBoundingRectangle(polygon);
        } else if (type.equals("MultiPolygon")) {
          for (int j = 0; j < coordinatesObjArr.size(); j++) {
            JSONArray multiPoly = (JSONArray) coordinatesObjArr.get(j);
            // Each member polygon contributes its outer ring at index 0.
            JSONArray polygon = (JSONArray) multiPoly.get(0);
            increaseBoundingRectangle(polygon);
          }
        } else {
          throw new Exception("Shape is not a polygon ot multipolygon");
        }
      }
    }

    // make the bounding zone a bit bigger (with topPercent ...)
    double height = latMax - latMin;
    double width = longMax - longMin;
    double maxDimension = height;
    if (width > maxDimension) {
      maxDimension = width;
    }

    // making the map a bit bigger to have some space around
    latMax += ((topPercent * maxDimension) / 100);
    latMin -= ((bottomPercent * maxDimension) / 100);
    longMax += ((rightPercent * maxDimension) / 100);
    longMin -= ((leftPercent * maxDimension) / 100);
    
    // rounding to two decimals
    longMin = formatCoordinate(longMin);
    longMax = formatCoordinate(longMax);
    latMin = formatCoordinate(latMin);
    latMax = formatCoordinate(latMax);
    
    // the global bounding rectangle has been generated
    // the borders of the bounding rectangle will be used to cut the shapes
    topBorder = new Line2D.Double(longMin, latMax, longMax, latMax);
    bottomBorder = new Line2D.Double(longMin, latMin, longMax, latMin);
    leftBorder = new Line2D.Double(longMin, latMax, longMin, latMin);
    rightBorder = new Line2D.Double(longMax, latMax, longMax, latMin);

    // cutting all the shapes with the bounding rectangle
    JSONArray newFeaturesObjArr = new JSONArray();
    // This pass covers every feature, including those that did not enlarge the rectangle.
    for (int i = 0; i < featuresObjArr.size(); i++) {

      // if an object is not in the bounding rectangle it is not copied to the array
      // otherwise it is 
      JSONObject featureObj = (JSONObject) featuresObjArr.get(i);
      JSONObject propObj = (JSONObject) featureObj.get("properties");
      String name = (String) propObj.get("name");

      JSONObject geometryObj = (JSONObject) featureObj.get("geometry");
      String type = (String) geometryObj.get("type");
      JSONArray coordinatesObjArr = (JSONArray) geometryObj.get("coordinates");
      boolean empty = true;

      if (type.equals("Polygon")) {

        boolean thereIsContent = cutPolygon(coordinatesObjArr, geometryObj, geojsonMap, name);
        if (thereIsContent) {
          empty = false;
        }

      } else { // MultiPolygon
        JSONArray newc = new JSONArray();
        for (int j = 0; j < coordinatesObjArr.size(); j++) {
          boolean thereIsContent = cutPolygon((JSONArray) coordinatesObjArr.get(j), geometryObj, geojsonMap, name);
          if (thereIsContent) {
            empty = false;
            newc.add(coordinatesObjArr.get(j));
          }
        }
        // Only member polygons that kept some content survive.
        coordinatesObjArr = newc;
      }

      // feature not empty
      if (!empty) {
        geometryObj.put("coordinates", coordinatesObjArr);
        newFeaturesObjArr.add(featureObj);
      }
    }
    // The map inside smallestRegion is modified, and the same object is returned.
    geojsonMap.put("features", newFeaturesObjArr);

    return smallestRegion;

  }

  // search in a list of ISMLocation if one whose name is 'name' exists
  private boolean iLocationsContain(List<ISMLocation> inputLocations, String name) {
    for (ISMLocation loc : inputLocations) {
      // The location name is normalised, but the feature name is compared as it stands.
      if (removeExtraWS(loc.getName()).equals(name)) {
        return true;
      }
    }
    return false;
  }

  // trim a String and collapse its whitespace runs into single spaces
  private String removeExtraWS(String inputName) {
    String name = inputName.trim();
    // Whitespace runs are collapsed and whitespace before a period is removed, so "St  . Louis"
    // becomes "St. Louis".
    name = name.replaceAll("\\s+", " ").replaceAll("\\s+\\.", ".");
    return name;
  }

  /**
   * extend the bounding rectangle with all the points of a polygon
   *
   * @param polygon a simple polygon as defined in geojson
   */
  private void increaseBoundingRectangle(JSONArray polygon) {
    for (int i = 0; i < polygon.size(); i++) {
      JSONArray point = (JSONArray) polygon.get(i);
      double longit = (Double) point.get(0);
      double lat = (Double) point.get(1);
      increaseBoundingRectangle(longit, lat);
    }
  }

  private void increaseBoundingRectangle(double longit, double lat) {
    if (longit > longMax) {
      longMax = longit;
    }
    if (longit < longMin) {
      longMin = longit;
    }
    if (lat > latMax) {
      latMax = lat;
    }
    if (lat < latMin) {
      latMin = lat;
    }

  }

  /**
   * Strip decimal places of latitude/longitude
   *
   * @param dlatlong The latitude or longitude which want to be formatted
   * @return double the formatted latitude/longitude
   *
   */
  private double formatCoordinate(double dlatlong) {
    int decimalPlaces = 2;

    // new BigDecimal(double) takes the exact binary value, so a value whose third decimal is 5 may
    // still round down. Example: 12.3456 becomes 12.35.
    BigDecimal bd_Latlong = new BigDecimal(dlatlong);
    bd_Latlong = bd_Latlong.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
    dlatlong = bd_Latlong.doubleValue();

    return dlatlong;
  }

  /*
   * Cut all the segments of the polygon that are not in the bounding rectangle.
   *
   * @param coordinatesObjArr the coordinates of a polygon as defined by geojson, replaced by the cut polygon
   * @return true if something of the polygon remains in the bounding rectangle
   * @throws Exception if a segment has more than two intersection points with the borders
   */
  private boolean cutPolygon(JSONArray coordinatesObjArr, JSONObject geometryObj, JSONObject geoJsonSourceObj,
          String name) throws Exception {
    // Only the outer ring at index 0 is cut.
    JSONArray polygon = (JSONArray) coordinatesObjArr.get(0);
    JSONArray newPolygon = new JSONArray();

    // a positive signed area means the ring runs counterclockwise; the borders are followed the
    // same way round between the points where the ring leaves and enters the rectangle
    double area = 0.0;
    for (int j = 1; j < polygon.size(); j++) {
      JSONArray p1 = (JSONArray) polygon.get(j - 1);
      JSONArray p2 = (JSONArray) polygon.get(j);
      area += (Double) p1.get(0) * (Double) p2.get(1) - (Double) p2.get(0) * (Double) p1.get(1);
    }
    boolean counterClockwise = area > 0;

    // check if the first point is in
    JSONArray point = (JSONArray) polygon.get(0);
    if (inside(point)) {
      newPolygon.add(point);
    }

    for (int j = 1; j < polygon.size(); j++) {
      // build the line between one point and the previous.
      // the coordinates of the polygon points
      JSONArray point1 = (JSONArray) polygon.get(j - 1);
      double longit1 = (Double) point1.get(0);
      double lat1 = (Double) point1.get(1);
      JSONArray point2 = (JSONArray) polygon.get(j);
      double longit2 = (Double) point2.get(0);
      double lat2 = (Double) point2.get(1);

      // the segment
      Line2D.Double line = new Line2D.Double(longit1, lat1, longit2, lat2);

      if (inside(point1) && inside(point2)) {
        // point2 is in the bounding rectangle
        newPolygon.add(point2);
      } else {
        JSONArray intersections = getIntersectionWithTheBoundingRegion(line);

        int nbIntersectionPoints = intersections.size();

        double intersectionX = 0.0;
        double intersectionY = 0.0;

        JSONArray intersectionXY;
        JSONObject intersection;

        switch (nbIntersectionPoints) {
          // none => nothing is added
          case 0:
            break;
          case 1:
            // one intersection point
            intersectionXY = new JSONArray();
            intersection = (JSONObject) intersections.get(0);
            intersectionX = (Double) intersection.get("x");
            intersectionY = (Double) intersection.get("y");
            intersectionXY.add(intersectionX);
            intersectionXY.add(intersectionY);

            // if the last point is on the border add the corner between it
            // and the intersection point when needed
            addCornersBefore(newPolygon, intersectionXY, counterClockwise);
            newPolygon.add(intersectionXY);

            if (inside(point2)) {
              newPolygon.add(point2);
            }

            break;

          case 2:
            // two intersection points
            intersectionXY = new JSONArray();
            // Both points are added in the direction the segment travels, the one nearer its start
            // first. A segment through a corner meets two borders at the same point, so that point
            // counts twice.
            intersection = (JSONObject) intersections.get(0);
            JSONObject other = (JSONObject) intersections.get(1);
            if (line.getP1().distance((Double) other.get("x"), (Double) other.get("y"))
                    < line.getP1().distance((Double) intersection.get("x"), (Double) intersection.get("y"))) {
              intersections.add(intersections.remove(0));
              intersection = other;
            }
            intersectionX = (Double) intersection.get("x");
            intersectionY = (Double) intersection.get("y");
            intersectionXY.add(intersectionX);
            intersectionXY.add(intersectionY);

            // as in case 1, the corner between the last point on the border and the first
            // intersection point when needed
            addCornersBefore(newPolygon, intersectionXY, counterClockwise);
            newPolygon.add(intersectionXY);

            intersectionXY = new JSONArray();
            intersection = (JSONObject) intersections.get(1);
            intersectionX = (Double) intersection.get("x");
            intersectionY = (Double) intersection.get("y");
            intersectionXY.add(intersectionX);
            intersectionXY.add(intersectionY);
            newPolygon.add(intersectionXY);

            break;

          default:
            // Three or more happens when a segment passes through a corner and also crosses
            // another border.
            throw new Exception("more than two intersection points");

        }
      }
    }
    polygon = newPolygon;
    // end of the loop between the different vertices of the polygon
    // newPolygon contains all the segments that are in the bounding rectangle
    coordinatesObjArr.clear();      // delete all the previous coordinates
    if (!newPolygon.isEmpty()) {
      // if the polygon is not closed the corners will be added

      JSONArray firstPoint = (JSONArray) newPolygon.get(0);
      JSONArray lastPoint = (JSONArray) newPolygon.get(newPolygon.size() - 1);
      // GeoJSON rings must end on their first point. This check uses exact equality of the
      // coordinate values, not the two-decimal test used elsewhere.
      if (!lastPoint.equals(firstPoint)) {

        // the corners, if any are necessary, on the way from the last point back to the first
        newPolygon.addAll(addCorner(lastPoint, firstPoint, counterClockwise));
        newPolygon.add(firstPoint);
      }
      coordinatesObjArr.add(newPolygon); // the new polygon has been added
      return true;
    }
    // the polygon has been entirely cut => this means there is no content
    return false;

  }

  /**
   * check if the point is on one of the bounding rectangle borders
   *
   * @param point
   * @return true is the point is on one of the bounding rectangle borders
   */
  private boolean isOnBorder(JSONArray point) {
    return (isOnTopBorder(point) || isOnBottomBorder(point)
            || isOnLeftBorder(point) || isOnRightBorder(point));
  }

  /**
   * check if the point is in the bounding rectangle
   *
   * @param point
   * @return true is the point is in the bounding rectangle
   */
  private boolean inside(JSONArray point) {
    Double x = (Double) point.get(0);
    Double y = (Double) point.get(1);
    if (y >= latMin && y <= latMax && x >= longMin && x <= longMax) {
      return true;
    }

    return false;
  }

  /**
   * Search for the intersections between a segment and the borders of the bounding rectangle.
   * Return an empty array if there is no intersection or if the segment lies on a border.
   *
   * @param line an oriented line defined by its starting point and its ending point
   * @return the intersection points, each with its border and its coordinates
   */
  JSONArray getIntersectionWithTheBoundingRegion(Line2D.Double line) {

    JSONArray intersections = new JSONArray();
    JSONObject anIntersection;
    Point2D.Double point = null;

    // process only one segment which is not on the bounding rectangle border
    if (isOnBorder(line)) {
      return intersections;
    }

    //if the line has an intersection with the top border
    if (line.intersectsLine(topBorder)) {
      anIntersection = new JSONObject();
      anIntersection.put("border", "top");
      point = getIntersection(line, topBorder);
      anIntersection.put("x", point.x);
      anIntersection.put("y", point.y);
      intersections.add(anIntersection);
    }

    //if the line has an intersection with the bottom border
    if (line.intersectsLine(bottomBorder)) {
      anIntersection = new JSONObject();
      anIntersection.put("border", "bottom");
      point = getIntersection(line, bottomBorder);
      anIntersection.put("x", point.x);
      anIntersection.put("y", point.y);
      intersections.add(anIntersection);
    }

    //if the line has an intersection with the left
    if (line.intersectsLine(leftBorder)) {
      anIntersection = new JSONObject();
      anIntersection.put("border", "left");
      point = getIntersection(line, leftBorder);
      anIntersection.put("x", point.x);
      anIntersection.put("y", point.y);
      intersections.add(anIntersection);
    }

    //if the line has an intersection with the right border
    if (line.intersectsLine(rightBorder)) {
      anIntersection = new JSONObject();
      anIntersection.put("border", "right");
      point = getIntersection(line, rightBorder);
      anIntersection.put("x", point.x);
      anIntersection.put("y", point.y);
      intersections.add(anIntersection);
    }

    return intersections;
  }

  /**
   * search for line which is on one of the borders : left, right, top, bottom of the bounding rectangle
   *
   * @param line with ordered  point
   * @return true if this line is a border
   */
  private boolean isOnBorder(Line2D.Double line) {
    // Only the first end point is tested against the borders, together with the segment being
    // horizontal or vertical at two decimals.
    JSONArray point = new JSONArray();
    point.add(line.getX1());
    point.add(line.getY1());
    // if the line is vertical => look on the right or the left
    if (equals2digits(line.getX1(), line.getX2()) && (isOnLeftBorder(point) || isOnRightBorder(point))) {
      // line is vertical
      return true;
    }

    // if the line is horizontal => look on the top or the bottom
    if (equals2digits(line.getY1(), line.getY2()) && (isOnTopBorder(point) || isOnBottomBorder(point))) {
      return true;
    }
    return false;
  }

  /**
   * Test the equality of 2 real on 2 decimals
   *
   * @param x1 the first real number
   * @param x2 the second real number
   * @return true if x1 == x2 on 2 digits, otherwise false;
   */
  private boolean equals2digits(double x1, double x2) {
    int x = 100;
    int i1 = (int) (x * x1);
    int i2 = (int) (x * x2);

    return (i1 == i2);
  }

  /**
   * Add to the new polygon the corners, if any are needed, between its last point, when that lies
   * on a border, and the next point, an intersection with a border.
   */
  private void addCornersBefore(JSONArray newPolygon, JSONArray nextPoint, boolean counterClockwise) {
    if (newPolygon.size() > 0) {
      JSONArray previousPoint = (JSONArray) newPolygon.get(newPolygon.size() - 1);
      if (isOnBorder(previousPoint)) {
        newPolygon.addAll(addCorner(previousPoint, nextPoint, counterClockwise));
      }
    }
  }

  /**
   * Compute the corners of the bounding rectangle on the way from one point to another lying on
   * different borders. On opposite borders the way goes round the rectangle in the direction the
   * ring runs, which needs two corners.
   *
   * @param firstPoint a point on a border of the bounding rectangle
   * @param lastPoint a point on another border of the bounding rectangle
   * @param counterClockwise whether the ring being cut runs counterclockwise
   * @return the corners in the order they are met, or an empty array if no corner is needed
   */
  private JSONArray addCorner(JSONArray firstPoint, JSONArray lastPoint, boolean counterClockwise) {

    // test if firstpoint and lastPoint are aligned
    // testing based on an accuracy of 2 digits after the coma
    double firstX = (Double) firstPoint.get(0);
    double firstY = (Double) firstPoint.get(1);
    int x1 = (int) (100 * firstX);

    Double lastX = (Double) lastPoint.get(0);
    int x2 = (int) (100 * lastX);

    int y1 = (int) (100 * firstY);
    Double lastY = (Double) lastPoint.get(1);
    int y2 = (int) (100 * lastY);

    JSONArray corner = new JSONArray();
    // the second corner, needed only between opposite borders
    JSONArray secondCorner = new JSONArray();
    // Points sharing a longitude or latitude at two decimals on a side or top/bottom border lie on
    // one border, so the straight segment between them is enough.
    if ((x1 == x2 && (isOnLeftBorder(firstPoint) || isOnRightBorder(firstPoint)))
            || (y1 == y2 && (isOnTopBorder(firstPoint) || isOnBottomBorder(firstPoint)))) {
      //they are aligned => no corner to be added
    } else if (isOnTopBorder(firstPoint)) {
      if (isOnLeftBorder(lastPoint)) {
        corner.add(longMin);
      } else if (isOnRightBorder(lastPoint)) {
        corner.add(longMax);
      } else if (isOnBottomBorder(lastPoint)) {
        corner.add(counterClockwise ? longMin : longMax);
        secondCorner.add(corner.get(0));
        secondCorner.add(latMin);
      }
      corner.add(latMax);

    } else if (isOnBottomBorder(firstPoint)) {
      if (isOnLeftBorder(lastPoint)) {
        corner.add(longMin);
      } else if (isOnRightBorder(lastPoint)) {
        corner.add(longMax);
      } else if (isOnTopBorder(lastPoint)) {
        corner.add(counterClockwise ? longMax : longMin);
        secondCorner.add(corner.get(0));
        secondCorner.add(latMax);
      }
      corner.add(latMin);

    } else if (isOnLeftBorder(firstPoint)) {
      corner.add(longMin);
      if (isOnTopBorder(lastPoint)) {
        corner.add(latMax);
      } else if (isOnBottomBorder(lastPoint)) {
        corner.add(latMin);
      } else if (isOnRightBorder(lastPoint)) {
        corner.add(counterClockwise ? latMin : latMax);
        secondCorner.add(longMax);
        secondCorner.add(corner.get(1));
      }

    } else if (isOnRightBorder(firstPoint)) {
      corner.add(longMax);
      if (isOnTopBorder(lastPoint)) {
        corner.add(latMax);
      } else if (isOnBottomBorder(lastPoint)) {
        corner.add(latMin);
      } else if (isOnLeftBorder(lastPoint)) {
        corner.add(counterClockwise ? latMax : latMin);
        secondCorner.add(longMin);
        secondCorner.add(corner.get(1));
      }
    }

    JSONArray corners = new JSONArray();
    if (corner.size() == 2) {
      corners.add(corner);
    }
    if (secondCorner.size() > 0) {
      corners.add(secondCorner);
    }
    return corners;
  }

  /**
   * Return the intersection point of the lines through two segments or null if they are parallel
   */
  private Point2D.Double getIntersection(Line2D.Double line1, Line2D.Double line2) {

    double x1 = line1.getX1();
    double y1 = line1.getY1();
    double x2 = line1.getX2();
    double y2 = line1.getY2();

    double x3 = line2.getX1();
    double y3 = line2.getY1();
    double x4 = line2.getX2();
    double y4 = line2.getY2();

    // A zero determinant means the lines are parallel or collinear, with no single crossing point.
    double det = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
    if (det == 0) {
      return null;
    }

    // This is the crossing of the infinite lines, so callers first confirm with intersectsLine
    // that the segments meet.
    double x = ((x3 - x4) * (x1 * y2 - y1 * x2) - (x1 - x2) * (x3 * y4 - y3 * x4)) / det;
    double y = ((y3 - y4) * (x1 * y2 - y1 * x2) - (y1 - y2) * (x3 * y4 - y3 * x4)) / det;

    // rounding to two decimals
    x = formatCoordinate(x);
    y = formatCoordinate(y);

    return new Point2D.Double(x, y);
  }

  private boolean isOnTopBorder(JSONArray point) {
    double y = (Double) point.get(1);
    // The cast truncates toward zero rather than rounding, so 45.678 and 45.671 both give 4567 and
    // count as the same border. Near zero, -0.005 and 0.005 both give 0.
    int intY = (int) (100 * y);
    int intLat = (int) (100 * latMax);

    return (intY == intLat);
  }

  private boolean isOnBottomBorder(JSONArray point) {
    double y = (Double) point.get(1);
    int intY = (int) (100 * y);
    int intLat = (int) (100 * latMin);

    return (intY == intLat);
  }

  private boolean isOnLeftBorder(JSONArray point) {
    double x = (Double) point.get(0);
    int intX = (int) (100 * x);
    int intLong = (int) (100 * longMin);

    return (intX == intLong);
  }

  private boolean isOnRightBorder(JSONArray point) {
    double x = (Double) point.get(0);
    int intX = (int) (100 * x);
    int intLong = (int) (100 * longMax);

    return (intX == intLong);
  }

  /**
   * Read the updates from the environment
   *
   * @param properties
   */
  public void setProperties(Properties properties) {

    // --------------------------------------------------------------------------------
    // if no properties have been provided nothing will be updated
    // --------------------------------------------------------------------------------
    if (properties == null || properties.isEmpty()) {
      return;
    }

    // --------------------------------------------------------------------------------
    // the bounding region flag 
    // --------------------------------------------------------------------------------
    String string = (String) properties.get("BoundingRegion");
    // Only an explicit "true", in any letter case, reads the four margins. The flag is never set
    // back to false.
    if (string != null && string.equalsIgnoreCase("true")) {
      this.boundingRegionFlag = true;

      // --------------------------------------------------------------------------------
      // the top
      // --------------------------------------------------------------------------------
      topPercent = getPercent(properties, "BoundingTop");

      // --------------------------------------------------------------------------------
      // the bottom
      // --------------------------------------------------------------------------------
      bottomPercent = getPercent(properties, "BoundingBottom");

      // --------------------------------------------------------------------------------
      // the left
      // --------------------------------------------------------------------------------
      leftPercent = getPercent(properties, "BoundingLeft");

      // --------------------------------------------------------------------------------
      // the right
      // --------------------------------------------------------------------------------
      rightPercent = getPercent(properties, "BoundingRight");

    }

  }

  private int getPercent(Properties properties, String propertyName) {
    Object prop = properties.get(propertyName);
    int result = defaultPercent;
    // A missing value, or one that is not a String, keeps the default.
    if (prop instanceof String) {
      String string = (String) prop;
      try {
        result = defaultPercent;
        // Integer.valueOf rejects surrounding spaces, so " 20" gives the default 10. Values
        // outside 0 to 500 are accepted here and replaced at generation time.
        result = Integer.valueOf(string);
      } catch (NumberFormatException e) {
        // do not interrupt the stream => ignoring the erroneous property
      }
    } 
    return result;
  }
}

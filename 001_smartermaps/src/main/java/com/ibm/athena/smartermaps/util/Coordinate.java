package com.ibm.athena.smartermaps.util;

// Helper class to keep track of a point and its effective area
public class Coordinate {
  /**
   * Position in the source array; smooth uses it to mark which entries to drop.
   */
  private int index = -1;
  private Coordinate previous = null;
  private Coordinate next = null;
  private double latitude;
  private double longitude;
  private double area;

  public Coordinate(double x, double y, int index) {
    latitude = x;
    longitude = y;
    this.index = index;
  }

  public Coordinate getPrevious() {
    return previous;
  }

  public Coordinate getNext() {
    return next;
  }

  public void setPrevious(Coordinate previous) {
    this.previous = previous;
  }

  public void setNext(Coordinate next) {
    this.next = next;
  }

  public int getIndex() {
    return index;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getArea() {
    return area;
  }

  public void setArea(double area) {
    this.area = area;
  }

  // The effective area is the area of the triangle formed by this point and its two neighbours
  public double computeArea() {
    // Shoelace formula for a triangle, halved and made positive. Example: (0,0), (1,1), (2,0)
    // gives |0 + 0 - 2| / 2 = 1, and collinear points give 0. Both neighbours must be set, so
    // endpoints cannot use it.
    return Math
        .abs((previous.getLatitude() * (this.longitude - next.getLongitude())
            + this.latitude * (next.getLongitude() - previous.getLongitude()) + next
            .getLatitude() * (previous.getLongitude() - this.longitude)) / 2);
  }
}

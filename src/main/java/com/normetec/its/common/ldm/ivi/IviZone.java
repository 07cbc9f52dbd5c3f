/*
 * Describes a zone as a list of geographic points together with a type, a heading, an extension
 * and lane settings. The UTM projection of the points is cached and is reused until the
 * coordinates change or a caller passes a reference position that lies in a different UTM zone or
 * hemisphere. computeZoneArea applies the shoelace formula to the projected points, and
 * computeZoneCenter averages the raw points. getUtmCoordinates and setCoordinates are
 * synchronized, so a coordinate change cannot interleave with a cache rebuild.
 */
package com.normetec.its.common.ldm.ivi;

import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.mapmatching.UTMProjectionUtil;

import java.util.ArrayList;
import java.util.List;

public class IviZone {
   private int id;
   private Type type;

   /**
    * Starts as an empty list; setCoordinates replaces it and drops the UTM cache, so the next
    * projection is built from the new points.
    */
   private List<Point> coordinates = new ArrayList<>();

   /** if type=area */
   private List<Point> utmCoordinates;
   /** If utmCoordinates set and no change */
   private int utmZone = -1;
   /** If utmCoordinates set and no change */
   private boolean utmSouth = false;

   /**
    * The heading, extension and lane width start at LdmIvi sentinels, and the lane position starts
    * at -1, so callers must test for these values before using them.
    */
   private double heading = LdmIvi.ZONE_HEADING_UNAVAILABLE;
   /* if type=segment */
   private int extension = LdmIvi.ZONE_EXTENSION_UNAVAILABLE;
   private int lanePosition = -1;
   private int laneWidth = LdmIvi.ZONE_LANE_WIDTH_UNAVAILABLE;

   /** Recomputes the cached UTM coordinates when the UTM zone or hemisphere changes. */
   public synchronized List<Point> getUtmCoordinates(double y, double x) {

      // The zone comes from x, passed as the longitude, and the hemisphere from the sign of y; a
      // reference point in another zone than the cached one discards the cache.
      int zone = UTMProjectionUtil.getUtmZone(x);
      boolean sud= y < 0d;
      if (zone != this.utmZone || sud != this.utmSouth)
         this.utmCoordinates = null;

      // A rebuild reprojects every stored point into the reference point's zone rather than each
      // point's own zone, so all of them share one grid. The cached list itself is returned.
      if (utmCoordinates == null) {
         utmCoordinates = new ArrayList<>();
         utmZone = zone;
         utmSouth=sud;	
         UTMProjectionUtil p = UTMProjectionUtil.getInstance(zone, sud);
         for (Point pt : this.coordinates) {
            utmCoordinates.add(p.toUTM(pt));
         }
      }
      return utmCoordinates;
   }

   /** Only for Type.AREA, using UTM coordinates (shoelace formula). */
   public double computeZoneArea() {
      // Returns -1 when the type is unset or is SEGMENT, because only areas have a surface.
      if (type == null)
         return -1d;
      if (type != Type.AREA)
         return -1d;
      // Needs at least one coordinate, since the first point chooses the UTM zone and hemisphere
      // for the whole polygon.
      List<Point> pts = getUtmCoordinates(coordinates.get(0).y, coordinates.get(0).x);
      double area = 0;
      // The modulo wraps the last point back to the first, which closes the polygon, and abs makes
      // the winding order irrelevant. For the square (0,0),(10,0),(10,10),(0,10) the terms are 0,
      // 100, 100 and 0, so the sum is 200 and the area is 100.
      for (int i = 0; i < pts.size(); i++) {
         Point a = pts.get(i);
         Point b = pts.get((i + 1) % pts.size());
         area += a.x * b.y - b.x * a.y;
      }
      return Math.abs(area) / 2d;
   }

   /**
    * Returns null for a null or empty list. Otherwise it returns the plain mean of the geographic
    * points, not of the UTM points, so (0,0) and (2,4) give (1,2).
    */
   public Point computeZoneCenter() {
      if (this.coordinates == null || this.coordinates.isEmpty())
         return null;
      double sy = 0;
      double sx = 0;
      for (Point p : this.coordinates) {
         sy += p.y;
         sx += p.x;
      }
      return new Point(sx / this.coordinates.size(), sy / this.coordinates.size());
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public Type getType() {
      return type;
   }

   public void setType(Type type) {
      this.type = type;
   }

   public List<Point> getCoordinates() {
      return coordinates;
   }

   /**
    * Clears the UTM cache under the same lock as getUtmCoordinates, so a rebuild cannot project
    * the old points after the new ones are set.
    */
   public synchronized void setCoordinates(List<Point> coordinates) {
      this.coordinates = coordinates;
      this.utmCoordinates = null;
   }

   public double getHeading() {
      return heading;
   }

   public void setHeading(double heading) {
      this.heading = heading;
   }

   public int getExtension() {
      return extension;
   }

   public void setExtension(int extension) {
      this.extension = extension;
   }

   public int getLanePosition() {
      return lanePosition;
   }

   public void setLanePosition(int lanePosition) {
      this.lanePosition = lanePosition;
   }

   public int getLaneWidth() {
      return laneWidth;
   }

   public void setLaneWidth(int laneWidth) {
      this.laneWidth = laneWidth;
   }

   @Override
   public String toString() {
      return "IviZone [id=" + id + ", type=" + type + ", coordinates=" + coordinates + ", heading=" + heading
            + ", extension=" + extension + ", lanePosition=" + lanePosition + ", laneWidth=" + laneWidth + "]";
   }

   /**
    * SEGMENT maps to 0 and AREA to 1; fromValue throws a RuntimeException for any other code.
    */
   public static enum Type {
      SEGMENT(0), AREA(1);
      private final int v;

      Type(int v) {
         this.v = v;
      }

      public int getValue() {
         return v;
      }

      public static Type fromValue(int i) {
         for (Type v : Type.values()) {
            if (v.getValue() == i)
               return v;
         }
         throw new RuntimeException("Unknown value " + i);
      }
   }
}

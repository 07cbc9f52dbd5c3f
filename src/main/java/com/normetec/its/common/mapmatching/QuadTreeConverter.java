/*
 * Converts lat/lon to spherical Mercator meters, then to pixel coordinates at a zoom level with
 * 256-pixel tiles, then to tile indices and quadkey strings. Pixel and tile coordinates start at
 * the map's lower-left corner (X0, Y0) and grow northward, so toQuadTree flips the row to count
 * from the north. Tile bounds come back by the reverse path, and neighbouring tiles come from
 * index offsets.
 */
package com.normetec.its.common.mapmatching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuadTreeConverter {

	public static class LatLon {
		public double lat;
		public double lon;

		public LatLon(double lat, double lon) {
			super();
			this.lat = lat;
			this.lon = lon;
		}
	}

	public static class Mercator {

		/**
		 * Circumference, about 40,030 km, used as the full map width; the later EARTH_RADIUS is a
		 * constant, so this reference already sees its value.
		 */
		public static final double MERCATOR_SIZE = 2 * Math.PI * Mercator.EARTH_RADIUS;

		public static final double EARTH_RADIUS = 6371009;

		public static final double X0 = -MERCATOR_SIZE / 2;
		public static final double Y0 = -MERCATOR_SIZE / 2;

		/**
		 * @param zoom zoom level
		 * @return width in meters
		 */
		public static double getTileSize(int zoom) {
			// Zoom 0 gives the whole width and each zoom level halves it; zoom 1 gives about
			// 20,015 km.
			return MERCATOR_SIZE / (1L << zoom);
		}

		public static MercatorPoint latLonToMercator(double lat, double lon) {

			// we start from the lon: its parallel is a circumference and we find out the
			// correspondent x by analogy
			double x = lon * MERCATOR_SIZE / 360;

			// the Mercator ordinate is log(tan(pi/4 + lat/2)), scaled to the map size
			double y = Math.log(Math.tan(lat / 180 * Math.PI / 2 + Math.PI / 4)) * MERCATOR_SIZE / (2 * Math.PI);

			return new MercatorPoint(x, y);
		}

		public static MercatorPoint latLonToMercator(LatLon pos) {
			return latLonToMercator(pos.lat, pos.lon);
		}

		public static LatLon mercatorToLatLon(MercatorPoint pos) {
			return mercatorToLatLon(pos.x, pos.y);
		}

		public static LatLon mercatorToLatLon(double x, double y) {
			double y_ = y / MERCATOR_SIZE * 2 * Math.PI;
			// Inverse of latLonToMercator: lat = 2·atan(exp(y/R)) − 90°, and lon = x·360/size.
			double lat = (Math.atan(Math.exp(y_)) - Math.PI / 4) * 180 / Math.PI * 2;
			double lon = x / (EARTH_RADIUS * Math.PI / 180);
			return new LatLon(lat, lon);
		}
	}

	public static class MercatorPoint {
		double x;
		double y;

		public MercatorPoint(double x, double y) {
			super();
			this.x = x;
			this.y = y;
		}
	}

	public static class ImageMapPoint {

		public static final long TILE_SIZE = 256;

		double x;
		double y;
		int zoom;

		public ImageMapPoint(int zoom, double x, double y) {
			super();
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}

		public ImageMapPoint(int zoom, MercatorPoint pos) {
			super();
			this.zoom = zoom;
			double resolution = resolution();
			// Offsetting by X0 and Y0 moves the origin to the lower-left corner; at zoom 0 a
			// resolution of about 156,368 m per pixel puts lon 0, lat 0 at pixel 128, 128.
			this.x = (pos.x - Mercator.X0) / resolution;
			this.y = (pos.y - Mercator.Y0) / resolution;
		}

		public Tile getContainingTile() {
			// ceil minus one maps pixel 300 to tile 1 and pixel 256 to tile 0, so exact borders
			// fall into the lower tile and pixel 0 gives -1.
			long x_ = (long) (Math.ceil(x / TILE_SIZE) - 1);
			long y_ = (long) (Math.ceil(y / TILE_SIZE) - 1);
			return new Tile(zoom, x_, y_);
		}

		private double resolution() {
			return Mercator.MERCATOR_SIZE / ((1L << zoom) * TILE_SIZE);
		}

		public MercatorPoint toMercatorPoint() {
			double resolution = resolution();
			double x_ = x * resolution + Mercator.X0;
			double y_ = y * resolution + Mercator.Y0;
			return new MercatorPoint(x_, y_);
		}

		public static ImageMapPoint fromTile(int zoom, long x, long y) {
			return new ImageMapPoint(zoom, x * TILE_SIZE, y * TILE_SIZE);
		}
	}

	public static class Bounds {
		public double minX;
		public double minY;
		public double maxX;
		public double maxY;

	}

	public static class Tile {
		public int zoom;
		public long x;
		public long y;

		public Tile(int zoom, long x, long y) {
			super();
			this.zoom = zoom;
			this.x = x;
			this.y = y;
		}

		public String toQuadTree() {
			return toQuadTree('/');
		}

		public String toQuadTree(char sep) {
			StringBuilder quadkey = new StringBuilder();
			int i = zoom;
			// Flips the row so that row 0 is northernmost. Example: zoom 2, x 3, y 0 gives y2 3,
			// with digits 1+2 at both levels, so the result is "3/3"; zoom 0 yields an empty
			// string.
			long y2 = (1L << i) - 1 - y;
			boolean started = false;
			while (i > 0) {
				int digit = 0;
				long mask = 1L << (i - 1);
				if ((x & mask) != 0) {
					digit++;
				}
				if ((mask & y2) != 0) {
					digit += 2;
				}
				if (started) {
					quadkey.append(sep);
				}
				started = true;
				quadkey.append(digit);
				i--;
			}
			return quadkey.toString();
		}
	}

	public static Bounds getTileBoundsLL(Tile tile) {

		Bounds ret = new Bounds();
		MercatorPoint min = ImageMapPoint.fromTile(tile.zoom, tile.x, tile.y).toMercatorPoint();

		// Since rows grow northward here, the (x, y) corner is the south-west one and min holds
		// the southern and western edges.
		MercatorPoint max = ImageMapPoint.fromTile(tile.zoom, tile.x + 1, tile.y + 1).toMercatorPoint();
		LatLon minLL = Mercator.mercatorToLatLon(min);
		LatLon maxLL = Mercator.mercatorToLatLon(max);

		ret.minX = minLL.lon;
		ret.minY = minLL.lat;
		ret.maxX = maxLL.lon;
		ret.maxY = maxLL.lat;
		return ret;
	}

	public static Tile getContainingTile(double lat, double lon, int zoom) {
		MercatorPoint mercator = Mercator.latLonToMercator(lat, lon);
		ImageMapPoint imagePoint = new ImageMapPoint(zoom, mercator);
		return imagePoint.getContainingTile();
	}

	public static String getQuadTree(double lat, double lon, int zoom) {
		return getQuadTree(lat, lon, zoom, '/');
	}

	public static String getQuadTree(double lat, double lon, int zoom, char sep) {
		return getContainingTile(lat, lon, zoom).toQuadTree(sep);
	}

	public static List<Tile> getNineTiles(Tile tile) {
		return getSurroundingTiles(tile, 1);
	}

	private static List<Tile> getSurroundingTiles(Tile tile, int n) {
		// Null in gives null out; n of 0 or below returns just the tile itself.
		if (tile == null) {
			return null;
		}

		if (n <= 0) {
			return Collections.singletonList(tile);
		}

		List<Tile> tiles = new ArrayList<>();
		// Produces (2n+1)² tiles including the centre, with dx outer and dy inner; indices are not
		// wrapped, so edge tiles can get negative or out-of-range neighbours.
		for (int dx = -n; dx <= n; dx++) {
			for (int dy = -n; dy <= n; dy++) {
				tiles.add(new Tile(tile.zoom, tile.x + dx, tile.y + dy));
			}
		}
		return tiles;
	}
}

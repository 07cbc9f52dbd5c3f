/*
 * Converts points between degrees and UTM metres for one zone and hemisphere. Static constants
 * derive the third flattening N and the series coefficients from it. getInstance caches one object
 * per zone and hemisphere, and each object holds only its central meridian and false northing.
 * toUTM and toLL are inverse paths through the same conformal coordinates xi and eta, and each
 * returns a new Point.
 */
package com.normetec.its.common.mapmatching;

import java.util.concurrent.ConcurrentHashMap;

import com.normetec.its.common.ldm.Point;

/**
 * Projection UTM (Mercator transverse, ellipsoide WGS84), series de Krüger a l'ordre n^4 :
 * precision sub-millimetrique, y compris a quelques degres hors de la zone.
 * Les points sont (x = longitude, y = latitude) en degres, ou (x = est, y = nord) en metres.
 */
public class UTMProjectionUtil {

	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double K0 = 0.9996;
	private static final double FALSE_EASTING = 500000.0;
	private static final double FALSE_NORTHING_SOUTH = 10000000.0;

	/**
	 * For the WGS84 flattening, N = F/(2-F) comes to about 0.00168, so each higher power in the
	 * series shrinks by roughly that factor.
	 */
	private static final double N = F / (2 - F);
	/**
	 * Scaled by K0, this radius turns the dimensionless xi and eta into metres, and back again in
	 * toLL.
	 */
	private static final double RECTIFYING_RADIUS = A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
	/**
	 * 2·sqrt(N)/(1+N) equals the first eccentricity of the ellipsoid.
	 */
	private static final double E2N = 2 * Math.sqrt(N) / (1 + N);
	/**
	 * ALPHA is used only by toUTM, BETA only by toLL, and DELTA turns conformal latitude into
	 * geodetic latitude in toLL. All three have four terms.
	 */
	private static final double[] ALPHA = {
			N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16 + 41 * N * N * N * N / 180,
			13 * N * N / 48 - 3 * N * N * N / 5 + 557 * N * N * N * N / 1440,
			61 * N * N * N / 240 - 103 * N * N * N * N / 140,
			49561 * N * N * N * N / 161280 };
	private static final double[] BETA = {
			N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96 - N * N * N * N / 360,
			N * N / 48 + N * N * N / 15 - 437 * N * N * N * N / 1440,
			17 * N * N * N / 480 - 37 * N * N * N * N / 840,
			4397 * N * N * N * N / 161280 };
	private static final double[] DELTA = {
			2 * N - 2 * N * N / 3 - 2 * N * N * N + 116 * N * N * N * N / 45,
			7 * N * N / 3 - 8 * N * N * N / 5 - 227 * N * N * N * N / 45,
			56 * N * N * N / 15 - 136 * N * N * N * N / 35,
			4279 * N * N * N * N / 630 };

	private static final ConcurrentHashMap<Integer, UTMProjectionUtil> INSTANCES = new ConcurrentHashMap<>();

	private final double centralMeridian;
	private final double falseNorthing;

	private UTMProjectionUtil(int zone, boolean south) {
		// Zone z is centred on 6z-183 degrees, so zone 31 gives 3° and zone 1 gives -177°.
		this.centralMeridian = Math.toRadians(zone * 6 - 183);
		this.falseNorthing = south ? FALSE_NORTHING_SOUTH : 0;
	}

	/**
	 * Zone UTM de 6° (1 a 60) d'apres la longitude seule.
	 */
	public static int getUtmZone(double longitude) {
		// Longitude 2.35 gives floor(182.35/6)+1 = 31. Longitude 180 would give 61, which is
		// clamped to 60.
		int zone = (int) Math.floor((longitude + 180) / 6) + 1;
		return Math.max(1, Math.min(60, zone));
	}

	public static UTMProjectionUtil getInstance(int zone, boolean south) {
		// Packs zone and hemisphere into one key: zone 31 north is 62 and south is 63.
		Integer key = zone * 2 + (south ? 1 : 0);
		UTMProjectionUtil utm = INSTANCES.get(key);
		if (utm == null) {
			utm = new UTMProjectionUtil(zone, south);
			// putIfAbsent leaves any instance already stored in place; the object returned here
			// holds the same values either way.
			INSTANCES.putIfAbsent(key, utm);
		}
		return utm;
	}

	/**
	 * (longitude, latitude) en degres vers un nouveau point (est, nord) en metres.
	 */
	public Point toUTM(Point lonLat) {
		double phi = Math.toRadians(lonLat.y);
		double lambda = Math.toRadians(lonLat.x) - centralMeridian;
		double sinPhi = Math.sin(phi);
		// t is the tangent of the conformal latitude, derived from the isometric latitude.
		double t = Math.sinh(atanh(sinPhi) - E2N * atanh(E2N * sinPhi));
		double xi = Math.atan2(t, Math.cos(lambda));
		double eta = atanh(Math.sin(lambda) / Math.sqrt(1 + t * t));
		double e = eta;
		double n = xi;
		// The loop bound follows ALPHA's length, so all four harmonic terms are added.
		for (int j = 1; j <= ALPHA.length; j++) {
			e += ALPHA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			n += ALPHA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
		}
		// Adding the 500,000 m false easting maps the central meridian to easting 500 km.
		return new Point(FALSE_EASTING + K0 * RECTIFYING_RADIUS * e, falseNorthing + K0 * RECTIFYING_RADIUS * n);
	}

	/**
	 * (est, nord) en metres vers un nouveau point (longitude, latitude) en degres.
	 */
	public Point toLL(Point utm) {
		// Uses the same offsets and scale as toUTM, so the round trip returns the input.
		double xi = (utm.y - falseNorthing) / (K0 * RECTIFYING_RADIUS);
		double eta = (utm.x - FALSE_EASTING) / (K0 * RECTIFYING_RADIUS);
		double xi1 = xi;
		double eta1 = eta;
		for (int j = 1; j <= BETA.length; j++) {
			xi1 -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			eta1 -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		// chi is the conformal latitude; the DELTA series then gives geodetic latitude directly,
		// with no iteration.
		double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
		double phi = chi;
		for (int j = 1; j <= DELTA.length; j++) {
			phi += DELTA[j - 1] * Math.sin(2 * j * chi);
		}
		double lambda = centralMeridian + Math.atan2(Math.sinh(eta1), Math.cos(xi1));
		return new Point(Math.toDegrees(lambda), Math.toDegrees(phi));
	}

	private static double atanh(double x) {
		// Log form of the inverse hyperbolic tangent; at x = ±1, for example sin(phi) at a pole,
		// the result is infinite.
		return 0.5 * Math.log((1 + x) / (1 - x));
	}
}

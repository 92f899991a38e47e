package net.torbeza.tour.utility;

/**
 * Coordinate conversion between the systems the route services use.
 * Types: 0 = geographic WGS84 (x longitude, y latitude, degrees); 4 = UTM-K (x easting,
 * y northing, metres): GRS80 ellipsoid, Transverse Mercator with origin 38N 127.5E, scale 0.9996,
 * false easting 1,000,000 and false northing 2,000,000. GRS80 and WGS84 differ by well under a
 * millimetre, so no datum shift is applied.
 */
public class GeoTrans {
	private static final int GEO = 0;
	private static final int UTMK = 4;

	// GRS80
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257222101;
	private static final double E2 = 2 * F - F * F;
	private static final double EP2 = E2 / (1 - E2);

	private static final double K0 = 0.9996;
	private static final double LAT0 = Math.toRadians(38.0);
	private static final double LON0 = Math.toRadians(127.5);
	private static final double FALSE_EASTING = 1000000.0;
	private static final double FALSE_NORTHING = 2000000.0;

	public static GeoPoint convert(int srcType, int dstType, GeoPoint in) {
		if (srcType == UTMK && dstType == GEO)
			return utmkToGeo(in);
		if (srcType == dstType)
			return new GeoPoint(in.getX(), in.getY());
		throw new IllegalArgumentException("conversion " + srcType + " -> " + dstType + " is not supported");
	}

	/**
	 * Meridian arc length from the equator to latitude phi (radians).
	 */
	private static double meridianArc(double phi) {
		double e4 = E2 * E2, e6 = e4 * E2;
		return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}

	/**
	 * Inverse Transverse Mercator (series form, Snyder 1987).
	 */
	private static GeoPoint utmkToGeo(GeoPoint in) {
		double e4 = E2 * E2, e6 = e4 * E2;
		double m = meridianArc(LAT0) + (in.getY() - FALSE_NORTHING) / K0;
		double mu = m / (A * (1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));

		// footpoint latitude
		double phi1 = mu
				+ (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

		double sin1 = Math.sin(phi1), cos1 = Math.cos(phi1), tan1 = Math.tan(phi1);
		double c1 = EP2 * cos1 * cos1;
		double t1 = tan1 * tan1;
		double w = 1 - E2 * sin1 * sin1;
		double n1 = A / Math.sqrt(w);
		double r1 = A * (1 - E2) / Math.pow(w, 1.5);
		double d = (in.getX() - FALSE_EASTING) / (n1 * K0);

		double lat = phi1 - (n1 * tan1 / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lon = LON0 + (d
				- (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos1;

		return new GeoPoint(Math.toDegrees(lon), Math.toDegrees(lat));
	}
}

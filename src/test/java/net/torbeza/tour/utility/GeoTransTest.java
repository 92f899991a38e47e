package net.torbeza.tour.utility;

import static org.junit.Assert.assertEquals;

import net.torbeza.tour.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** UTM-K (type 4) to WGS84 (type 0), as the walking and car route replies are read. */
@RunWith(AppTestRunner.class)
public class GeoTransTest {
	private static final double DEGREES = 1e-6; // about 0.1 m

	@Test
	public void utmkToWgs84() {
		// The projection's origin: false easting and northing at 38 N 127.5 E.
		GeoPoint origin = GeoTrans.convert(4, 0, new GeoPoint(1000000, 2000000));
		assertEquals(127.5, origin.getX(), DEGREES);
		assertEquals(38.0, origin.getY(), DEGREES);

		// Seoul City Hall, and Busan City Hall 1.5 degrees east of the central meridian (UTM-K
		// values from the forward Krueger series on GRS80).
		GeoPoint seoul = GeoTrans.convert(4, 0, new GeoPoint(953901.165, 1952032.081));
		assertEquals(126.9780, seoul.getX(), DEGREES);
		assertEquals(37.5665, seoul.getY(), DEGREES);
		GeoPoint busan = GeoTrans.convert(4, 0, new GeoPoint(1143467.380, 1688281.982));
		assertEquals(129.0756, busan.getX(), DEGREES);
		assertEquals(35.1796, busan.getY(), DEGREES);
	}
}

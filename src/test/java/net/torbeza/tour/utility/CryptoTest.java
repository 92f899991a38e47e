/*
 * Round-trips data through Crypto's gzip and AES helpers. An asset is built by deflating and then
 * encrypting, and read back by decrypting and then inflating. gzipInflate returns text, and
 * gzipInflateData returns raw bytes.
 */
package net.torbeza.tour.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The asset container that Application.loadPois decodes: UTF-16BE text, gzip, then AES. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptoTest {
	/**
	 * The same key encrypts and decrypts, so the tests check only that the round trip works, not
	 * any fixed ciphertext.
	 */
	private static final byte[] KEY = Crypto.hexStringToByteArray("YOUR_AES_KEY_HEX");

	@Test
	public void assetTextRoundTrips() throws Exception {
		// Hangul and Latin text with tabs and newlines must come back unchanged after UTF-16BE
		// encoding.
		String rows = "0\t서울역|Seoul Station\n1\t시청|City Hall\n";
		byte[] asset = Crypto.encryptAES(Crypto.gzipDeflate(rows.getBytes("UTF-16BE")), KEY);

		assertEquals(rows, Crypto.gzipInflate(Crypto.decryptAES(asset, KEY)));
	}

	@Test
	public void assetDataRoundTrips() throws Exception {
		byte[] records = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
		byte[] asset = Crypto.encryptAES(Crypto.gzipDeflate(records), KEY);

		assertArrayEquals(records, Crypto.gzipInflateData(Crypto.decryptAES(asset, KEY)));
	}

	@Test
	public void brokenAssetInflatesToNothing() {
		// Bytes that are not a gzip stream give an empty string from the text reader but null from
		// the data reader.
		assertEquals("", Crypto.gzipInflate(new byte[] {1, 2, 3}));
		assertEquals(null, Crypto.gzipInflateData(new byte[] {1, 2, 3}));
	}
}

/*
 * Static helpers for AES encryption, MD5 hex digests, gzip compression and hex-digit parsing. The
 * AES pair uses ECB mode with PKCS7 padding, and the key length picks the AES variant.
 * Decompression comes in a text form, decoded as UTF-16BE, and a raw byte form. md5 and the
 * inflate methods swallow errors and return an empty string or null, while the AES and deflate
 * methods throw.
 */
package net.torbeza.tour.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	public static byte[] encryptAES(byte[] data, byte[] key) throws Exception {
		return encryptAES(data, key, 0, data.length);
	}

	/**
	 * The public overloads pass the whole array as the range to process.
	 */
	private static byte[] encryptAES(byte[] data, byte[] key, int index, int size) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		// A new Cipher is created on each call, so calls share no state.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding"); 
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		return cipher.doFinal(data, index, size);
	}

	public static byte[] decryptAES(byte[] data, byte[] key) throws Exception {
		return decryptAES(data, key, 0, data.length);
	}

	private static byte[] decryptAES(byte[] data, byte[] key, int index, int size) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		return cipher.doFinal(data, index, size);
	}
	
	public static String md5(byte[] data) {
		try {
			 MessageDigest md = MessageDigest.getInstance("MD5");

			 md.reset();
			 md.update(data);

			 byte[] b = md.digest();

			 // Each digest byte becomes two lowercase hex digits, high nibble first. Byte 0xA3
			 // gives "a3", so the 16-byte digest yields 32 characters.
			 StringBuilder hex = new StringBuilder(b.length << 1);

			 for (int i = 0; i < b.length; ++i) {
				 hex.append(Character.forDigit((b[i] & 0xf0) >> 4, 16));
				 hex.append(Character.forDigit(b[i] & 0xf, 16));
			 }
			 
			 return hex.toString();
		} catch (Exception e) {}
		return "";
	}
	
	 public static byte[] gzipDeflate(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gos = new GZIPOutputStream(bos);
		
		gos.write(data);
		
		// The gzip stream must be closed before the buffer is read, since closing writes the
		// remaining compressed data and the trailer.
		gos.close();
		
		byte[] result = bos.toByteArray();
		
		bos.close();
		
		return result;
	}
	
	public static String gzipInflate(byte[] data) {
		try {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] bytes = new byte[2048];
			int n;

			while ((n = gis.read(bytes)) > 0) bos.write(bytes, 0, n);

			byte[] result = bos.toByteArray();

			bos.close();
			gis.close();

			return new String(result, "UTF-16BE");
		} catch (Exception e) {}
		return "";
	}
	
	public static byte[] gzipInflateData(byte[] data) {
		try {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			byte[] bytes = new byte[2048];
			int n;

			while ((n = gis.read(bytes)) > 0) bos.write(bytes, 0, n);

			byte[] result = bos.toByteArray();

			bos.close();
			gis.close();

			return result;
		} catch (Exception e) {}
		return null;
	}
	
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len];
	    for (int i = 0; i < len; i++) {
	        // Each character becomes one byte holding its single hex digit value, so "1f" gives
	        // {1, 15}; a non-hex character gives -1.
	        data[i] = (byte) Character.digit(s.charAt(i), 16);
	    }
	    return data;
	}
}

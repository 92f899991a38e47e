/*
 * Sends the text fields and files in a WebServiceParam as a multipart POST and parses the XML
 * reply into a DataSet. It can also fetch a URL by GET and return the raw text. Errors are caught
 * rather than thrown: call returns a DataSet with code -1 and callXml returns null.
 */
package net.torbeza.tour.webservice;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.torbeza.tour.utility.DataSet;
import net.torbeza.tour.utility.Utils;

public class WebService {

	public DataSet call(WebServiceParam param) {
		try {
			URL connectURL = new URL(param.getUrl());
			HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// This boundary must match the delimiter written before each part and the closing
			// delimiter after the last one.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "----------abcd21efg1234hijkl32mn323opq");

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			// Text fields are written first, with values as UTF-8. writeBytes keeps only the low
			// byte of each char, so header keys and file names pass through intact only if ASCII.
			for (int i = 0; i < param.size(); i++) {
				dos.writeBytes("\r\n--" + "----------abcd21efg1234hijkl32mn323opq" + "\r\n");
				dos.writeBytes("Content-Disposition:form-data; name=\"" + param.key(i) + "\"" + "\r\n");
				dos.writeBytes("\r\n");
				dos.write(param.value(i).getBytes("UTF-8"));
			}

			for (int i = 0; i < param.fileSize(); i++) {
				dos.writeBytes("\r\n--" + "----------abcd21efg1234hijkl32mn323opq" + "\r\n");
				dos.writeBytes("Content-Disposition:form-data; name=\"" + param.fileKey(i) + "\"; filename=\"" + param.fileName(i) + "\"\r\n");
				// Every file part is labelled JPEG, whatever its bytes are.
				dos.writeBytes("Content-Type:image/jpeg" + "\r\n");
				dos.writeBytes("\r\n");
				dos.write(param.file(i));
			}

			dos.writeBytes("\r\n--" + "----------abcd21efg1234hijkl32mn323opq" + "--\r\n");

			dos.flush();

			// Closing the stream ends the request body before the response is read.
			dos.close();

			InputStream iStream = conn.getInputStream();

			String str;
			try {
				str = Utils.inputStreamToString(iStream);
			} finally {
				try {
					iStream.close();
				} finally {
					conn.disconnect();
				}
			}
			
			return Utils.xmlToSet(str);
		} catch (Exception e) {
			DataSet ds = new DataSet();
			ds.setCode(-1);

			return ds;
		}
	}
	
	public String callXml(WebServiceParam param) {
		try {
			URL connectURL = new URL(param.getUrl());
			HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");

			InputStream iStream = conn.getInputStream();
			try {
				return Utils.inputStreamToString(iStream);
			} finally {
				try {
					iStream.close();
				} finally {
					conn.disconnect();
				}
			}
		} catch (Exception e) {
			return null;
		}
	}
}

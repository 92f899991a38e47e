/*
 * Collects a target URL, text fields and file attachments for WebService. Each field's key and
 * value, and each file's key, name and bytes, are held in parallel lists, so index i matches
 * across them. The url starts empty.
 */
package net.torbeza.tour.webservice;

import java.util.ArrayList;
import java.util.List;

public class WebServiceParam {
	private String url = "";
	private List<String> keys = new ArrayList<>();
	private List<String> values = new ArrayList<>();
	private List<String> fileKeys = new ArrayList<>();
	private List<String> fileNames = new ArrayList<>();
	private List<byte[]> files = new ArrayList<>();
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}
	
	/**
	 * Files are kept apart from text fields and counted by fileSize, not size.
	 */
	public void add(String key, String name, byte[] file) {
		fileKeys.add(key);
		fileNames.add(name);
		files.add(file);
	}
	
	public String key(int i) {
		return keys.get(i);
	}
	
	public String value(int i) {
		return values.get(i);
	}
	
	public int size() {
		return keys.size();
	}
	
	public String fileKey(int i) {
		return fileKeys.get(i);
	}
	
	public String fileName(int i) {
		return fileNames.get(i);
	}
	
	public byte[] file(int i) {
		return files.get(i);
	}
	
	public int fileSize() {
		return fileKeys.size();
	}
}

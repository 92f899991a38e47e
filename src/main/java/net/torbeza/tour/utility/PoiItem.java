package net.torbeza.tour.utility;

/**
 * A POI location shown on the map: its position, its pois row, its poiLocs record and its sort
 * priority.
 */
public class PoiItem {
	private float lat;
	private float lon;
	private int poiIndex;
	private int poiLocIndex;
	private int sort;

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public int getPoiIndex() {
		return poiIndex;
	}

	public void setPoiIndex(int poiIndex) {
		this.poiIndex = poiIndex;
	}

	public int getPoiLocIndex() {
		return poiLocIndex;
	}

	public void setPoiLocIndex(int poiLocIndex) {
		this.poiLocIndex = poiLocIndex;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}

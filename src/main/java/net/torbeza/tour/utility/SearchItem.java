package net.torbeza.tour.utility;

/**
 * A search hit: the row it refers to, its sort key (smaller first), its kind and, for stations,
 * its distance in km.
 */
public class SearchItem {
	private int index;
	private float order;
	private int type;
	private float distance;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public float getOrder() {
		return order;
	}

	public void setOrder(float order) {
		this.order = order;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
}

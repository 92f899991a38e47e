package net.torbeza.tour.utility;

/**
 * A metro vertex reached by the route search: the cumulative minutes from the origin and the
 * entry it was reached from (null at the origin).
 */
public class Edge {
	private int index;
	private int distance;
	private Edge edge = null;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public Edge getEdge() {
		return edge;
	}

	public void setEdge(Edge edge) {
		this.edge = edge;
	}
}

/*
 * An ArrayList of Edge under its own type name, adding no behaviour.
 */
package net.torbeza.tour.utility;

import java.util.ArrayList;

public class VertexQueue extends ArrayList<Edge> {
	private static final long serialVersionUID = 1L;
}

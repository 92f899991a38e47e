/*
 * One table row as an ordered list of string cells, read by column index.
 */
package net.torbeza.tour.utility;

import java.util.ArrayList;

public class DataRow extends ArrayList<String> {
	private static final long serialVersionUID = 1L;			
}

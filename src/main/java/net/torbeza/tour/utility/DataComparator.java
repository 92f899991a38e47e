/*
 * Orders rows by the numeric value of one column: order 0 sorts ascending and any other value
 * sorts descending. Each cell is parsed as a float, so a non-numeric cell throws
 * NumberFormatException.
 */
package net.torbeza.tour.utility;

import java.util.ArrayList;
import java.util.Comparator;

class DataComparator implements Comparator<ArrayList<String>> {
	private	int	index, order;

	public DataComparator(int index, int order) {
		this.index = index;
		this.order = order;
	}

	public int compare(ArrayList<String> a, ArrayList<String> b) {
		float f1 = Float.parseFloat(a.get(this.index));
		float f2 = Float.parseFloat(b.get(this.index));
		
		if(this.order == 0)
			return Float.compare(f1, f2);
		else
			return Float.compare(f2, f1);
	}
}

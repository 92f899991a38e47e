/*
 * Orders SearchItem objects by getOrder, ascending when order is 0 and descending for any other
 * value.
 */
package net.torbeza.tour.utility;

import java.util.Comparator;

class DataFloatComparator implements Comparator<SearchItem> {

	private	int	order;
	public DataFloatComparator(int order) {
		this.order = order;
	}

	public int compare(SearchItem a, SearchItem b) {	
		if(this.order == 0)
			return Float.compare(a.getOrder(), b.getOrder());
		else
			return Float.compare(b.getOrder(), a.getOrder());
	}

}

/*
 * Orders PoiItem objects by getSort, ascending when order is 0 and descending for any other value.
 */
package net.torbeza.tour.utility;

import java.util.Comparator;

class DataDoubleComparator implements Comparator<PoiItem> {

	private	int	order;
	public DataDoubleComparator(int order) {
		this.order = order;
	}

	public int compare(PoiItem a, PoiItem b) {	
		if(this.order == 0)
			return Double.compare(a.getSort(), b.getSort());
		else
			return Double.compare(b.getSort(), a.getSort());
	}

}

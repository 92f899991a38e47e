/*
 * A table as an ordered list of DataRow rows, addressed by row index and then column index.
 */
package net.torbeza.tour.utility;

import java.io.Serializable;
import java.util.ArrayList;

public class DataTable extends ArrayList<DataRow> implements Serializable {
	private static final long serialVersionUID = 1L;			
}

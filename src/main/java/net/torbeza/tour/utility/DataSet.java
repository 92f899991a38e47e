package net.torbeza.tour.utility;

import java.util.ArrayList;

/**
 * The reply of WebService.call: its tables in the order the server sent them, and the result
 * code (0 success, -1 when the call failed).
 */
public class DataSet extends ArrayList<DataTable> {
	private static final long serialVersionUID = 1L;

	private int code = 0;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}

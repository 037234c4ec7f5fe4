/*
 * Host stand-in: one page of analysis (qing) data: the position of each column key and the rows of values.
 */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QingData {
	private final Map<String, Integer> dataindex = new LinkedHashMap<>();
	private final List<Object[]> rows = new ArrayList<>();

	public Map<String, Integer> getDataindex() {
		return dataindex;
	}

	public List<Object[]> getRows() {
		return rows;
	}
}

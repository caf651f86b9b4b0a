/*
 * Describes how sample data is generated: the row count, the day span, an optional start date,
 * metric names and lists of dimension values. `from` parses these from a loosely typed map, with
 * defaults of 300 rows and 45 days.
 */
package com.solberix.plugin.dora.agent.service.skill.presales;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PresalesDataBlueprint {
	int rowCount = 300;
	int days = 45;
	String startDate;
	Map<String, List<String>> dimensions = new LinkedHashMap<String, List<String>>();
	List<String> metricNames = new ArrayList<String>();

	/**
	 * A null map keeps every default. Otherwise each field is replaced, so an unparsable rowCount
	 * falls back to 300 and missing lists become empty.
	 */
	static PresalesDataBlueprint from(Map<String, Object> value) {
		PresalesDataBlueprint blueprint = new PresalesDataBlueprint();
		if (value == null) {
			return blueprint;
		}
		blueprint.rowCount = number(value.get("rowCount"), 300);
		blueprint.days = number(value.get("days"), 45);
		blueprint.startDate = PresalesDemoRequest.text(value.get("startDate"));
		blueprint.metricNames = PresalesDemoRequest.stringList(first(value, "metricNames", "metrics", "indicators"));
		blueprint.dimensions = dimensions(value.get("dimensions"));
		return blueprint;
	}

	/**
	 * Returns the value of the first key that is present, even if that value is null, so an
	 * explicit null under metricNames stops the search.
	 */
	private static Object first(Map<String, Object> map, String... keys) {
		for (String key : keys) {
			if (map.containsKey(key)) {
				return map.get(key);
			}
		}
		return null;
	}

	/**
	 * A Double 3.9 truncates to 3, and a string such as "abc" returns the default.
	 */
	private static int number(Object value, int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException error) {
			return defaultValue;
		}
	}

	private static Map<String, List<String>> dimensions(Object value) {
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		Map<String, Object> map = PresalesDemoRequest.objectMap(value);
		if (map == null) {
			return result;
		}
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			List<String> values = PresalesDemoRequest.stringList(entry.getValue());
			if (!values.isEmpty()) {
				// Keys are normalised, so " Sales_Region" becomes "sales-region". A later key that
				// normalises to the same text replaces the earlier list.
				result.put(entry.getKey().trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(" ", ""), values);
			}
		}
		return result;
	}
}

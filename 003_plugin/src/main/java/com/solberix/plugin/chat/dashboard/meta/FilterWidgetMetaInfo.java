/*
 * Turns a filter widget's metadata into one of three filter ESEntity types, chosen by
 * filterDataType. Field names, and for dimension filters also the values, are flattened into
 * single space-joined strings.
 */
package com.solberix.plugin.chat.dashboard.meta;

import com.solberix.plugin.chat.dashboard.es.mapping.entity.DateFilterWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.DimensionFilterWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.MetricFilterWidgetESEntity;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jetbrains.annotations.Nullable;

@Data
@EqualsAndHashCode(callSuper = true)
public class FilterWidgetMetaInfo extends WidgetMetaInfo {
	public static final String DELIMITER = " ";
	private List<String> fieldNames;
	private FilterDataType filterDataType;
	private boolean range;
	@Nullable
	private List<Object> values;

	@Override
	public ESEntity toESEntity() {
		// For example, fieldNames ["region","city"] becomes "region city". An empty list gives an
		// empty string.
		String fieldNamesStr = String.join(DELIMITER, fieldNames);
		// Date and metric filters carry only the joined field names.
		if (filterDataType == FilterDataType.DATE) {
			return new DateFilterWidgetESEntity(fieldNamesStr);
		} else if (filterDataType == FilterDataType.METRIC) {
			return new MetricFilterWidgetESEntity(fieldNamesStr);
		} else {
			// A null filterDataType also lands here. Values are turned into strings with toString,
			// so [1,"x"] becomes "1 x". Null values stay null rather than becoming an empty
			// string.
			List<String> valueStringList = values == null ? null : values.stream().map(Object::toString).collect(Collectors.toList());
			return new DimensionFilterWidgetESEntity(String.join(DELIMITER, fieldNames), valueStringList != null ? String.join(DELIMITER, valueStringList) : null);
		}
	}

	public enum FilterDataType {
		DATE,
		DIMENSION,
		METRIC
	}
}

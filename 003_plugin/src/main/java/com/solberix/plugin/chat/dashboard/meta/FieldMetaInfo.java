package com.solberix.plugin.chat.dashboard.meta;

import com.solberix.plugin.chat.dashboard.es.mapping.entity.ChartWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;
import lombok.Data;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.stream.Collectors;

/**
 * One field shown by a chart widget: its display name, whether it is a date, dimension or metric,
 * and, for dimensions, the distinct values the widget shows.
 */
@Data
public class FieldMetaInfo implements MetaInfo {
	public static final String DELIMITER = " ";
	private String fieldName;
	private FieldType fieldType;
	@Nullable
	private List<Object> values;

	/**
	 * Gives the field entity that ChartWidgetMetaInfo expects for the field type. Dimension values
	 * are joined with a space, as the filter widgets do.
	 */
	@Override
	public ESEntity toESEntity() {
		if (fieldType == FieldType.DATE) {
			ChartWidgetESEntity.WidgetDateFieldESEntity dateField = new ChartWidgetESEntity.WidgetDateFieldESEntity();
			dateField.setFieldName(fieldName);
			return dateField;
		} else if (fieldType == FieldType.METRIC) {
			ChartWidgetESEntity.WidgetMetricFieldESEntity metricField = new ChartWidgetESEntity.WidgetMetricFieldESEntity();
			metricField.setFieldName(fieldName);
			return metricField;
		}
		ChartWidgetESEntity.WidgetDimensionFieldESEntity dimensionField = new ChartWidgetESEntity.WidgetDimensionFieldESEntity();
		dimensionField.setFieldName(fieldName);
		dimensionField.setValues(values == null ? null : values.stream().map(String::valueOf).collect(Collectors.joining(DELIMITER)));
		return dimensionField;
	}

	public enum FieldType {
		DATE,
		DIMENSION,
		METRIC
	}
}

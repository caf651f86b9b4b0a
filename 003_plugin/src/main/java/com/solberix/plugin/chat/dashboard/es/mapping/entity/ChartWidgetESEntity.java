/*
 * Describes the searchable document shape of a chart widget: nested lists of metric, dimension and
 * date fields, plus the chart type and a comment. Each field is annotated with how it is indexed,
 * weighted in search and highlighted. Lombok generates the accessors, and equality includes the
 * parent's fields.
 */
package com.solberix.plugin.chat.dashboard.es.mapping.entity;

import com.solberix.plugin.chat.dashboard.es.ESColumn;
import com.solberix.plugin.chat.dashboard.es.search.SearchBoost;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class ChartWidgetESEntity extends WidgetESEntity {
	/**
	 * The nested type keeps each entry's properties together, so a match is tied to a single field
	 * entry.
	 */
	@ESColumn(type = ESColumn.Type.NESTED)
	private List<WidgetMetricFieldESEntity> metricFields;
	@ESColumn(type = ESColumn.Type.NESTED)
	private List<WidgetDimensionFieldESEntity> dimensionFields;
	@ESColumn(type = ESColumn.Type.NESTED)
	private List<WidgetDateFieldESEntity> dateFields;
	@ESColumn(type = ESColumn.Type.KEYWORD, boost = SearchBoost.LOW)
	private String chartType;
	@ESColumn(boost = SearchBoost.HIGH, highlight = true)
	private String comment;


	@Data
	public static class WidgetMetricFieldESEntity implements ESEntity {
		@ESColumn(boost = SearchBoost.HIGH, highlight = true)
		private String fieldName;
	}

	@Data
	public static class WidgetDimensionFieldESEntity implements ESEntity {
		@ESColumn(boost = SearchBoost.HIGH, highlight = true)
		private String fieldName;
		@ESColumn(boost = SearchBoost.LOW)
		private String values;
	}

	@Data
	public static class WidgetDateFieldESEntity implements ESEntity {
		@ESColumn
		private String fieldName;

	}
}

/*
 * Turns a chart widget's metadata into a ChartWidgetESEntity that carries its name, chart type and
 * comment. Each field's own ESEntity is filed into the metric, dimension or date list according to
 * that field's type. Lombok supplies the accessors, and equality includes the inherited widget
 * state.
 */
package com.solberix.plugin.chat.dashboard.meta;

import com.solberix.plugin.chat.dashboard.es.mapping.entity.ChartWidgetESEntity;
import com.solberix.plugin.chat.dashboard.es.mapping.entity.ESEntity;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ChartWidgetMetaInfo extends WidgetMetaInfo {
	private List<FieldMetaInfo> fieldMetas;
	private String chartType;
	private String comment;

	@Override
	public ESEntity toESEntity() {
		ChartWidgetESEntity chartWidgetESEntity = new ChartWidgetESEntity();
		chartWidgetESEntity.setName(getName());
		chartWidgetESEntity.setChartType(getChartType());
		chartWidgetESEntity.setComment(getComment());
		List<ChartWidgetESEntity.WidgetMetricFieldESEntity> metricFields = new ArrayList<>();
		List<ChartWidgetESEntity.WidgetDimensionFieldESEntity> dimensionFields = new ArrayList<>();
		List<ChartWidgetESEntity.WidgetDateFieldESEntity> dateFields = new ArrayList<>();
		// fieldMetas must be non-null here. Each field's toESEntity result is cast to the subtype
		// that matches its field type, so the two must agree or the cast throws. Fields of any
		// other type are dropped.
		for (FieldMetaInfo fieldMeta : fieldMetas) {
			switch (fieldMeta.getFieldType()) {
				case DIMENSION:
					dimensionFields.add((ChartWidgetESEntity.WidgetDimensionFieldESEntity) fieldMeta.toESEntity());
					break;
				case DATE:
					dateFields.add((ChartWidgetESEntity.WidgetDateFieldESEntity) fieldMeta.toESEntity());
					break;
				case METRIC:
					metricFields.add((ChartWidgetESEntity.WidgetMetricFieldESEntity) fieldMeta.toESEntity());
					break;
				default:
					break;
			}
		}
		// All three lists are always set, so an entity with no fields of a kind gets an empty list
		// rather than null.
		chartWidgetESEntity.setMetricFields(metricFields);
		chartWidgetESEntity.setDimensionFields(dimensionFields);
		chartWidgetESEntity.setDateFields(dateFields);
		return chartWidgetESEntity;
	}
}

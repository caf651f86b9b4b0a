/*
 * Search document for a metric filter widget, carrying only its field names, which are marked with
 * the high search boost.
 */
package com.solberix.plugin.chat.dashboard.es.mapping.entity;

import com.solberix.plugin.chat.dashboard.es.ESColumn;
import com.solberix.plugin.chat.dashboard.es.search.SearchBoost;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MetricFilterWidgetESEntity implements ESEntity {
	@ESColumn(boost = SearchBoost.HIGH)
	private String fieldNames;

}

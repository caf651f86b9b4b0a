/*
 * Search document for a dimension filter widget. Field names carry the high boost, and values use
 * the same Chinese analyzer name that FineESQueryCutModule uses for query cutting.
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
public class DimensionFilterWidgetESEntity implements ESEntity {
	@ESColumn(boost = SearchBoost.HIGH)
	private String fieldNames;
	@ESColumn(cnAnalyzer = "ai_search_analyzer")
	private String values;

}

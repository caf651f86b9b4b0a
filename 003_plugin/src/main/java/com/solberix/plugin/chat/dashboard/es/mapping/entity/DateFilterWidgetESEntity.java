/*
 * Search document for a date filter widget, holding its field names in a single column marked with
 * ESColumn's default options.
 */
package com.solberix.plugin.chat.dashboard.es.mapping.entity;

import com.solberix.plugin.chat.dashboard.es.ESColumn;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DateFilterWidgetESEntity implements ESEntity {
	@ESColumn
	private String fieldNames;

}

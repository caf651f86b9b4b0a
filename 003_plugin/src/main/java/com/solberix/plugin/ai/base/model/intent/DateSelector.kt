/*
 * Describes a date filter that picks an explicit list of date strings on one dimension.
 * display_mention is handed to DateFilter.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model

@Model("DateSelector")
data class DateSelector(
    val select_dates: List<String>,
    override val display_mention: String,
    val dimension: DimensionModel
) : DateFilter(display_mention) {
    override fun toString(): String {
        return "DateSelector(" +
                "select_dates=$select_dates, " +
                "display_mention=$display_mention, " +
                "dimension=$dimension" +
                ")"
    }
}

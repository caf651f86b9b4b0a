/*
 * Describes a date filter bounded by optional from and to date strings on one dimension, with an
 * optional Limit and date_format. display_mention is handed to DateFilter.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model

@Model("DateRange")
data class DateRange(
    val from_date: String?,
    val to_date: String?,
    override val display_mention: String,
    val dimension: DimensionModel,
    val limit: Limit?,
    val date_format: String?
) : DateFilter(display_mention) {
    override fun toString(): String {
        return "DateRange(" +
                "from_date=$from_date, " +
                "to_date=$to_date, " +
                "display_mention=$display_mention, " +
                "dimension=$dimension, " +
                "limit=$limit, " +
                "date_format=$date_format" +
                ")"
    }
}

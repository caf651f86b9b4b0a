/*
 * Describes a row cap on query results: row count, start row, an is_max flag, and optional
 * nullable grouping lists.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("Limit")
data class Limit(
    val number_of_rows: Int,
    val start_of_row: Int,
    val is_max: Boolean,
    val group_by_dimension_list: List<DimensionModel>?,
    val group_by_time_unit_list: List<TimeUnit>?,
    override val display_mention: String
) : QueryIntentModel(display_mention)

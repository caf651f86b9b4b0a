/*
 * Describes how many result rows a query keeps and where they start, optionally grouped by
 * dimensions or time units.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

/**
 * display_mention overrides the parent's member and is also passed to the QueryIntentModel
 * constructor.
 */
@Model("Limit")
data class Limit(
    val number_of_rows: Int,
    val start_of_row: Int,
    val is_max: Boolean,
    val group_by_dimension_list: List<DimensionModel>?,
    val group_by_time_unit_list: List<TimeUnit>?,
    override val display_mention: String
) : QueryIntentModel(display_mention)

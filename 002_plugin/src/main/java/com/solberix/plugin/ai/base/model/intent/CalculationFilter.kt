/*
 * Filters on one Calculation compared by an operator against float values, with optional grouping
 * by dimensions and time units; the calculation, operator, values and display text are all
 * required.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

@Model("CalculationFilter")
data class CalculationFilter(
    val calculation: Calculation,
    val operator: String,
    val group_by_dimension_list: List<DimensionModel>?,
    val group_by_time_unit_list: List<TimeUnit>?,
    override val display_mention: String,
    val values: List<Float>
) : QueryIntentModel(display_mention)

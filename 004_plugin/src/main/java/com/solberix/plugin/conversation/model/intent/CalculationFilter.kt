/*
 * Filter on one calculation, compared by an operator string against a mutable list of float
 * values, optionally grouped by dimensions and time units.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("CalculationFilter")
data class CalculationFilter(
    val calculation: Calculation,
    val operator: String,
    val group_by_dimension_list: List<DimensionModel>?,
    val group_by_time_unit_list: List<TimeUnit>?,
    override val display_mention: String,
    val values: MutableList<Float>,
): QueryIntentModel(display_mention)

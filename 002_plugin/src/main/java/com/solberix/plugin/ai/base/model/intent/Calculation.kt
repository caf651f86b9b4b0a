/*
 * Holds one calculation in a query intent: a required metric, an optional calculation type, sort
 * order, limit, data format and date range, and a required total flag.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.ai.base.model.intent.base.CalcType
import com.solberix.plugin.conversation.model.intent.CalculationDateRange
import com.solberix.plugin.conversation.model.intent.DataFormat
import com.solberix.plugin.conversation.model.intent.MetricBase
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

/**
 * display_mention is both a property of this data class and the value passed to the
 * QueryIntentModel constructor.
 */
@Model("Calculation")
data class Calculation(
    val calc_type: CalcType?,
    val metric: MetricBase,
    val sort_order: String?,
    val limit: Limit?,
    val data_format: DataFormat?,
    val total_flag: Boolean,
    val calc_date_range: CalculationDateRange?,
    override val display_mention: String
) : QueryIntentModel(display_mention)

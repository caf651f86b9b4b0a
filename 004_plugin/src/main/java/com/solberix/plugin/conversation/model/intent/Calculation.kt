/*
 * Holds one calculated query value: a required metric and total flag, plus an optional calculation
 * type, sort order, limit and number format.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.conversation.model.intent.base.CalcType

@Model("Calculation")
data class Calculation (
    val calc_type: CalcType?,
    val metric: MetricBase,
    val sort_order: String?,
    val limit: Limit?,
    val data_format: DataFormat?,
    val total_flag: Boolean,
    override val display_mention: String,
) : QueryIntentModel(display_mention)

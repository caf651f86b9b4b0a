package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.conversation.model.intent.base.CalcType

/**
 * 计算信息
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

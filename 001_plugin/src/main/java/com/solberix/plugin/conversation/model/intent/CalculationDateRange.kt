package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.ai.base.model.intent.DateRange
import com.solberix.plugin.conversation.model.Model

/**
 * 计算维度的时间
 */
@Model("CalculationDateRange")
data class CalculationDateRange(
    val current_date_range: DateRange,
    val compare_date_range: DateRange
) : IntentModel

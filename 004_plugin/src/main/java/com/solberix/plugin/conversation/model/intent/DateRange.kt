package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

/**
 * 时间段
 * from_date - 开始
 * to_date - 结束
 */
@Model("DateRange")
data class DateRange(
        val from_date: String?,
        val to_date: String?,
        override val display_mention: String,
        val dimension: DimensionModel
) : DateFilter(display_mention)

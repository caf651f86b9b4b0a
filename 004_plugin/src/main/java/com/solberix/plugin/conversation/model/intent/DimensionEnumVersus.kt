package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.ai.base.model.intent.DateRange
import com.solberix.plugin.ai.base.model.intent.DimensionFilter
import com.solberix.plugin.conversation.model.Model

/**
 * 同比,环比
 *
 * @param dimension_filter_list 维度-枚举
 * @param date_range_list 时间段
 */
@Model("DimensionEnumVersus")
data class DimensionEnumVersus(
        val dimension_filter_list: List<DimensionFilter>?,
        val date_range_list: List<DateRange>?,
        override val display_mention: String?
) : QueryIntentModel(display_mention) {
    /**
     * 维度过滤和时间段是否都为空
     */

    fun isEmpty(): Boolean = ((this.dimension_filter_list == null || this.dimension_filter_list.isEmpty())
            &&
            (this.date_range_list == null || this.date_range_list.isEmpty()))
}

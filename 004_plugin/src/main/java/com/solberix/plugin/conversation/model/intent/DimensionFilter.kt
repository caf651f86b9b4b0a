package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.conversation.model.intent.base.DataType

/**
 * 维度过滤
 *
 */
@Model("DimensionFilter")
data class DimensionFilter(val dimension: DimensionModel,
                           val operator: String,
                           override val display_mention: String,
                           val value_type: DataType,
                           val values: List<String>,
                           val index: Int
):QueryIntentModel(display_mention) {
}

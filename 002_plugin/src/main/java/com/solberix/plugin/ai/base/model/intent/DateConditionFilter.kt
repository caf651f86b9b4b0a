/*
 * Pairs a list of dimensions with a list of operator strings as one date condition filter; all
 * fields may be null.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

@Model("DateConditionFilter")
data class DateConditionFilter(
    val compare_dimension_list: List<DimensionModel>?,
    val operator_list: List<String>?,
    override val display_mention: String?
) : QueryIntentModel(display_mention) {
    /**
     * True only when both lists are null or empty, so a filter with, say, two operators and no
     * dimensions is not empty.
     */
    fun isEmpty(): Boolean {
        return compare_dimension_list.isNullOrEmpty() && operator_list.isNullOrEmpty()
    }
}

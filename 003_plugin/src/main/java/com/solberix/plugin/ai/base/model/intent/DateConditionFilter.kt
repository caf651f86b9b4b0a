/*
 * Holds a date comparison condition as nullable lists of dimensions and operator strings. The
 * mention text is passed up to QueryIntentModel.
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
     * True only when both lists are null or empty. display_mention is ignored, so a filter that
     * carries only a mention still counts as empty.
     */
    fun isEmpty(): Boolean {
        return compare_dimension_list.isNullOrEmpty() && operator_list.isNullOrEmpty()
    }
    
    override fun toString(): String {
        return "DateConditionFilter(" +
                "compare_dimension_list=$compare_dimension_list, " +
                "operator_list=$operator_list, " +
                "display_mention=$display_mention" +
                ")"
    }
}

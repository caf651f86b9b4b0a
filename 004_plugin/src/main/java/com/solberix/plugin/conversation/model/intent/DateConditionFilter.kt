/*
 * Same shape as CalculationConditionFilter, but the compared items are dimensions, alongside
 * nullable operator strings.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("DateConditionFilter")
data class DateConditionFilter(
    val compare_dimension_list: List<DimensionModel>?,
    val operator_list: List<String>?,
    override val display_mention: String?
) : QueryIntentModel(display_mention) {
    /**
     * True only when both lists are null or empty; either filled list makes the filter non-empty.
     */
    fun isEmpty(): Boolean {
        return compare_dimension_list.isNullOrEmpty() &&
                operator_list.isNullOrEmpty()
    }
}

/*
 * Holds nullable lists of calculations to compare and of operator strings.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("CalculationConditionFilter")
data class CalculationConditionFilter(
    val compare_calculation_list: List<Calculation>?,
    val operator_list: List<String>?,
    override val display_mention: String?
) : QueryIntentModel(display_mention) {
    /**
     * True only when both lists are null or empty; either filled list makes the filter non-empty.
     */
    fun isEmpty(): Boolean {
        return compare_calculation_list.isNullOrEmpty() &&
                operator_list.isNullOrEmpty()
    }
}

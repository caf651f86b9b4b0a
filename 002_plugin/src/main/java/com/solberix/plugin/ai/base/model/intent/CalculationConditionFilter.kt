/*
 * Pairs a list of calculations with a list of operator strings as one filter condition; every
 * field, including display_mention, may be null.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

@Model("CalculationConditionFilter")
data class CalculationConditionFilter(
    val compare_calculation_list: List<Calculation>?,
    val operator_list: List<String>?,
    override val display_mention: String?
) : QueryIntentModel(display_mention) {
    /**
     * Null and empty lists count the same, and both lists must be blank, so operators alone with
     * no calculations still make it non-empty.
     */
    fun isEmpty(): Boolean {
        return compare_calculation_list.isNullOrEmpty() && operator_list.isNullOrEmpty()
    }
}

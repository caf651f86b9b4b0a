/*
 * Describes one date comparison: the left and right dimensions are joined by a DateOperatorType,
 * with a time_type and a value string. Every field is non-null, unlike the nullable lists of
 * DateConditionFilter.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.ai.base.model.intent.base.DateOperatorType
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

@Model("DateFilterExpression")
data class DateFilterExpression(
    val time_type: String,
    val left: DimensionModel,
    val right: DimensionModel,
    val operator: DateOperatorType,
    val value: String,
    override val display_mention: String
) : QueryIntentModel(display_mention) {
    /**
     * Lists every constructor field in declaration order.
     */
    override fun toString(): String {
        return "DateFilterExpression(" +
                "time_type=$time_type, " +
                "left=$left, " +
                "right=$right, " +
                "operator=$operator, " +
                "value=$value, " +
                "display_mention=$display_mention" +
                ")"
    }
}

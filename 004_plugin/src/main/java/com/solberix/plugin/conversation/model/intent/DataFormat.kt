/*
 * Number format pairing a unit type with an integer precision; implements IntentModel directly
 * rather than QueryIntentModel.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.ai.base.model.intent.base.NumberUnitType

@Model("DataFormat")
data class DataFormat (
    val number_unit: NumberUnitType,
    val precision: Int
): IntentModel

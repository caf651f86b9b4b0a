/*
 * Ties a TimeUnitType to a DimensionModel at an integer index.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType

/**
 * Overrides display_mention as non-null and forwards it to the QueryIntentModel constructor.
 */
@Model("TimeUnit")
data class TimeUnit(
    val time_unit: TimeUnitType,
    val dimension: DimensionModel,
    val index: Int,
    override val display_mention: String
): QueryIntentModel(display_mention = display_mention)

/*
 * Pairs a time granularity with the dimension it applies to and an index, passing the display text
 * to QueryIntentModel.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

@Model("TimeUnit")
data class TimeUnit(
    val time_unit: TimeUnitType,
    val dimension: DimensionModel,
    val index: Int,
    override val display_mention: String
) : QueryIntentModel(display_mention)

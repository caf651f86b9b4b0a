/*
 * Hint record carrying an optional CalcType and an optional vis_type string.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.conversation.model.intent.base.CalcType

/**
 * Unlike the base property, display_mention here cannot be null.
 */
@Model("VisHint")
data class VisHint(
    val calc_type: CalcType?,
    val vis_type: String?,
    override val display_mention: String,
) : QueryIntentModel(display_mention = display_mention)

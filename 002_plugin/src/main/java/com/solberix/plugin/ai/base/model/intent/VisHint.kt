/*
 * Carries a calculation type and a visualisation type, either of which may be null, and passes the
 * display text to QueryIntentModel.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.ai.base.model.intent.base.CalcType
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

@Model("VisHint")
data class VisHint(
    val calc_type: CalcType?,
    val vis_type: String?,
    override val display_mention: String
) : QueryIntentModel(display_mention)

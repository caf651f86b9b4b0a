/*
 * Pairs one mention string with a list of candidate PotentialField entries.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("PotentialSemanticMention")
data class PotentialSemanticMention(
    val mention: String,
    val field_options: List<PotentialField>,
) : IntentModel

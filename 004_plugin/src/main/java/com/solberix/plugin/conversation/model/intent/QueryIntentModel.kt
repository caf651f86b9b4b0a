/*
 * Abstract base implementing both IntentModel interfaces, with an overridable nullable
 * display_mention.
 */
package com.solberix.plugin.conversation.model.intent

abstract class QueryIntentModel constructor(
    open val display_mention: String?,
): IntentModel, com.solberix.plugin.ai.base.model.intent.IntentModel

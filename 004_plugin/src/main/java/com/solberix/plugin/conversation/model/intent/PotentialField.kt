/*
 * Immutable record pairing a table_field with its table_name and a word_type.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("PotentialField")
data class PotentialField(
    val table_field: String,
    val table_name: String,
    val word_type: String,
) : IntentModel

/*
 * Intent record naming one table; table_name is nullable, so it may be absent.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("Table")
data class Table(
    val table_name: String?
) : IntentModel

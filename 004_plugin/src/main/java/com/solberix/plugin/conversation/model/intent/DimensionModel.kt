/*
 * Immutable record of one dimension mention, passing display_mention up to QueryIntentModel.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

/**
 * similar_list holds further DimensionModel instances, so candidates can nest recursively.
 */
@Model("Dimension")
data class DimensionModel (
    val table_field: String,
    override val display_mention: String,
    val default_table: String,
    val is_similar: Boolean,
    val similar_list: List<DimensionModel>,
    val query_terms_map: Map<String, String>?,
    val index: Int
) : QueryIntentModel(display_mention)

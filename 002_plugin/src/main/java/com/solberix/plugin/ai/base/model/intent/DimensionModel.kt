/*
 * Describes one query dimension: its table field, default table and display text, plus optional
 * query-term mappings and a list of similar dimensions.
 */
package com.solberix.plugin.ai.base.model.intent

import com.fasterxml.jackson.annotation.JsonProperty
import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

@Model("Dimension")
data class DimensionModel(
    val table_field: String,
    override val display_mention: String,
    val default_table: String,
    @JsonProperty("is_similar")
    val is_similar: Boolean,
    val similar_list: List<DimensionModel>,
    val query_terms_map: Map<String, String>?,
    val index: Int
): QueryIntentModel(display_mention)

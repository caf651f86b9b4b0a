/*
 * Immutable metric record whose constructor passes display_mention and agg_func on to MetricBase,
 * overriding both properties.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

/**
 * similar_list nests further MetricModel values.
 */
@Model("Metric")
data class MetricModel(
    val table_field: String,
    override val agg_func: String,
    override val display_mention: String,
    val default_table: String,
    val is_similar: Boolean,
    val similar_list: List<MetricModel>,
    val query_terms_map: Map<String, String>?,
) : MetricBase(display_mention, agg_func)

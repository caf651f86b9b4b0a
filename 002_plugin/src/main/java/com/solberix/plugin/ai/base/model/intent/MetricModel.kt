/*
 * Holds one metric as a Jackson-mapped record whose display text and aggregation function go to
 * MetricBase. Similar metrics nest in similar_list as further MetricModel entries.
 */
package com.solberix.plugin.ai.base.model.intent

import com.fasterxml.jackson.annotation.JsonProperty
import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.conversation.model.intent.MetricBase

/**
 * JsonProperty fixes the JSON key as is_similar, whatever name Jackson would derive from the
 * Boolean's getter.
 */
@Model("Metric")
data class MetricModel(
    val table_field: String,
    override val agg_func: String,
    override val display_mention: String,
    val default_table: String,
    @JsonProperty("is_similar")
    val is_similar: Boolean,
    val similar_list: List<MetricModel>,
    val query_terms_map: Map<String, String>?,
) : MetricBase(display_mention, agg_func)

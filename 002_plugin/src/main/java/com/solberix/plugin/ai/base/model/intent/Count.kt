/*
 * Describes a count metric over a required default table with an optional dimension; display text
 * and aggregation function are passed up to MetricBase.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.conversation.model.intent.MetricBase

@Model("Count")
data class Count(
    override val display_mention: String?,
    override val agg_func: String?,
    val default_table: String,
    val dimension: DimensionModel?
) : MetricBase(display_mention,agg_func)

/*
 * Metric with a required default table name and an optional dimension; the nullable mention and
 * aggregate function are passed on to MetricBase.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model

@Model("Count")
data class Count(
    override val display_mention: String?,
    override val agg_func: String?,
    val default_table: String,
    val dimension: DimensionModel?
) : MetricBase(display_mention, agg_func)

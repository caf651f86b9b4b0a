/*
 * Holds one filter condition of a query intent: a dimension, an operator string, string values
 * with their DataType, and an index.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.ai.base.model.intent.base.DataType
import com.solberix.plugin.conversation.model.intent.QueryIntentModel

/**
 * As a data class extending QueryIntentModel, it passes display_mention to the parent constructor.
 */
@Model("DimensionFilter")
data class DimensionFilter (
    val dimension: DimensionModel,
    val operator: String,
    override val display_mention: String,
    val value_type: DataType,
    val values: List<String>,
    val index: Int
    ): QueryIntentModel(display_mention)

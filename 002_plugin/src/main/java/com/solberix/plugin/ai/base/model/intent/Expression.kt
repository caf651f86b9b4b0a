/*
 * Models a metric built by applying an operator to a left and a right MetricBase; since Expression
 * is itself a MetricBase, expressions can nest.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.ai.base.model.intent.base.OperatorType
import com.solberix.plugin.conversation.model.intent.MetricBase

/**
 * Every field is nullable, and display_mention and agg_func are forwarded to the MetricBase
 * constructor.
 */
@Model("Expression")
data class Expression(
    val left: MetricBase?,
    val right: MetricBase?,
    val operator_type: OperatorType?,
    override val display_mention: String?,
    val expr_attributes: List<String>?,
    val expr_str: String?,
    override val agg_func: String?
) : MetricBase(
    display_mention,
    agg_func
)

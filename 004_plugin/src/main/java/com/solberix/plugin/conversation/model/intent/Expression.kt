/*
 * Binary metric expression: two optional MetricBase operands joined by an optional operator type.
 */
package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.conversation.model.intent.base.OperatorType

/**
 * Expression is itself a MetricBase, so operands can nest into a tree.
 */
@Model("Expression")
data class Expression (
    val left: MetricBase?,
    val right: MetricBase?,
    val operator_type: OperatorType?,
    override val display_mention: String?,
    val expr_attributes: List<String>?,
    val expr_str: String?,
    override val agg_func: String?
) : MetricBase(display_mention, agg_func)

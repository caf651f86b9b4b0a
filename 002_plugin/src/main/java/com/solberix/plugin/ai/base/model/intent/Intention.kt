/*
 * Holds one interpreted query as an immutable value: the target table, its date ranges and points,
 * time units, dimensions, metrics, filters, expressions and calculations, plus an optional row
 * limit, visual hint and query tokens. As a data class it gets structural equality, hashing and
 * copy from its constructor fields.
 */
package com.solberix.plugin.ai.base.model.intent

import com.solberix.plugin.ai.base.model.Model
import com.solberix.plugin.ai.base.model.sentence.QueryToken
import com.solberix.plugin.conversation.model.intent.DimensionEnumVersus
import com.solberix.plugin.conversation.model.intent.PotentialSemanticMention
import com.solberix.plugin.conversation.model.intent.Table

/**
 * Non-null lists must always be supplied, though they may be empty, while nullable fields such as
 * date_list, limit and tokens may be absent; multiple_turn is a required flag.
 */
@Model("Intent")
data class Intention(
    val table: Table,
    val date_range_list: List<DateRange>,
    val date_list: List<DatePoint>?,
    val time_unit_list: List<TimeUnit>,
    val dimension_list: List<DimensionModel>,
    val metric_list: List<MetricModel>,
    val dimension_filter_list: List<DimensionFilter>,
    val calculation_filter_list: List<CalculationFilter>,
    val expression_list: List<Expression>,
    val calculation_list: List<Calculation>,
    val calculation_condition_filter: CalculationConditionFilter?,
    val date_condition_filter: DateConditionFilter?,
    val dimension_enum_vs: DimensionEnumVersus?,
    val limit: Limit?,
    val date_filter_expression_list: List<DateFilterExpression>?,
    val vis_hint: VisHint?,
    val unused_term_list: List<String>?,
    val potential_semantic_mention_list: List<PotentialSemanticMention>?,
    val multiple_turn: Boolean,
    val tokens: List<QueryToken>?
) : IntentModel

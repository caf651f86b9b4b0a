package com.solberix.plugin.conversation.model.intent

import com.solberix.plugin.conversation.model.Model
import com.solberix.plugin.conversation.model.sentence.QueryToken

/**
 * Lists typed non-null must always be supplied, even if empty. date_list, unused_term_list,
 * potential_semantic_mention_list, the three comparison filters, limit, vis_hint and tokens may be null,
 * so readers must check them first. As a data class, equality and hashCode cover every field, with
 * lists compared by content.
 */
@Model("Intent")
data class Intention(
    /**
     * 表信息
     */
    val table: Table,
    /**
     * 时间区间
     */
    val date_range_list: List<DateRange>,
    /**
     * 时间点
     */
    val date_list: List<DatePoint>?,
    /**
     * 时间粒度（时间维度）
     */
    val time_unit_list: List<TimeUnit>,
    /**
     * 维度
     */
    val dimension_list: List<DimensionModel>,
    /**
     * 指标
     */
    val metric_list: List<MetricModel>,
    /**
     * 维度过滤项
     */
    val dimension_filter_list: List<DimensionFilter>,
    /**
     * 指标过滤项
     */
    val calculation_filter_list: List<CalculationFilter>,
    /**
     * 表达式
     */
    val expression_list: List<Expression>,
    /**
     * 计算方式
     */
    val calculation_list: List<Calculation>,
    /**
     * 指标比较逻辑
     */
    val calculation_condition_filter: CalculationConditionFilter?,
    /**
     * 时间比较逻辑
     */
    val date_condition_filter: DateConditionFilter?,
    /**
     * 维度枚举值对比
     */
    val dimension_enum_vs: DimensionEnumVersus?,
    /**
     * 截取个数
     */
    val limit: Limit?,
    /**
     * 图表类型
     */
    val vis_hint: VisHint?,
    /**
     * 未使用项
     */
    val unused_term_list: List<String>?,
    /**
     * 可能的语义解释
     */
    val potential_semantic_mention_list: List<PotentialSemanticMention>?,
    /**
     * 多轮提问标识
     */
    val multiple_turn: Boolean,
    /**
     * 问句的分词
     */
    val tokens: List<QueryToken>?
) : IntentModel

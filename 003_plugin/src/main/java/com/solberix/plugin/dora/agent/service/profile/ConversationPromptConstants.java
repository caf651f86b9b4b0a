/*
 * Holds Chinese prompt fragments that guide a model using a data_query tool: splitting complex and
 * dependent questions, retrying, and checking and presenting results. The retry and presentation
 * fragments are joined into QUERY_STRATEGY_TEMPLATE at compile time, which leaves two %s slots for
 * String.format. PLAN_DECISION_TEMPLATE has five %s slots, the first after the mode label.
 */
package com.solberix.plugin.dora.agent.service.profile;

/**
 * 对话提示词常量：数据查询策略与规划决策模板。
 */
public class ConversationPromptConstants {

    /**
     * Ends with two newlines, so any text placed after it starts after a blank line.
     */
    public static final String QUERY_STRATEGY_COMPLEX =
            "### 复杂问题（多指标比较、跨维度对比、需要计算的结论）\n"
            + "将问题拆分为多个简单子查询，逐一调用 data_query，最后综合结果回答。\n"
            + "示例：\n"
            + "- \"A产品和B产品哪个销量更好\" → 分别查 A 和 B 的销量，再比较\n"
            + "- \"各区域的平均客单价\" → 查各区域的总销售额和总订单数\n\n";

    public static final String QUERY_STRATEGY_SUBQUERY =
            "### 子查询/依赖查询\n"
            + "当问题需要先得到一个中间集合或基准值，再回答后续问题时，必须拆成多步：\n"
            + "1. 先查询中间集合/基准值（如TopN集合、平均值）。\n"
            + "2. 再基于该结果过滤或查询其他指标。\n"
            + "务必在后续步骤的 query 中明确写出过滤条件或集合范围。\n\n";

    public static final String QUERY_STRATEGY_RESULT_PRESENTATION =
            "\n### 结果呈现与结论校验\n"
            + "- **完整性自检**：在给出最终文字回答前，请务必从以下两个维度进行核对：\n"
            + "  1. **数据覆盖面**：你所依据的工具数据是否已覆盖了用户问题的**所有分析项或对比项**？\n"
            + "  2. **查询准确性**：检查 `diagnostics.dsl` 中的字段和过滤条件（如 `filter` 部分）是否真正符合用户意图。例如，如果用户问\"全国\"但 DSL 中有 `city='上海'` 的过滤条件，则该数据是不准确的，**严禁**基于此数据下\"全国\"的结论。\n"
            + "- **发现不一致时的行动**：如果你发现 DSL 与用户意图不一致，或数据严重不足，你应该：\n"
            + "  * 检查 diagnostics 提供的字段建议，尝试换一种表述再次查询（如明确指出\"不含城市过滤\"）。\n"
            + "  * 尝试拆分问题，分别获取不同的数据块。\n"
            + "- **呈现规则**：数据查询的表格结果已通过前端直接展示给用户，**不要在回复中重复输出数据表格**。\n"
            + "- **总结与结论**：只需给出文字总结和结论（如趋势、排名、对比结果等）。如果结果正确回答了用户问题，直接基于数据给出简洁分析。\n"
            + "- **禁止编造**：引用数据必须从 `table` 中准确提取。如果没有数据结果且尝试多次仍未获取，必须明确说明无法得出结论的原因，**绝不凭空猜测**。\n";

    /**
     * Has no leading newline, so in the template it relies on the text filling the second %s to
     * end with one. With two empty arguments, it follows the blank line after the simple-question
     * paragraph.
     */
    public static final String QUERY_STRATEGY_RETRY =
            "### 重试策略\n"
            + "当 data_query 结果不符合预期时（检查返回的 validation 和 diagnostics 字段）：\n"
            + "1. 检查 diagnostics.dsl 和 diagnostics.resolvedMetrics/resolvedDimensions，判断 NL2DSL 选了哪些字段\n"
            + "2. 如果字段/聚合不对，在重试的 query 中**明确指定**正确的字段名和聚合方式\n"
            + "3. **绝不重复使用相同的 query 文本**——如果上次 query 产生了错误结果，换一种表述方式\n"
            + "4. 如果两次结果相同，尝试换一个角度拆分问题\n"
            + "5. 最多重试 2 次后直接告知用户当前结果，并说明可能的偏差\n";

    /**
     * Exactly two %s appear, and the joined text holds no other percent sign, so String.format
     * needs two arguments. Passing "" for one drops that section.
     */
    public static final String QUERY_STRATEGY_TEMPLATE =
            "\n## 数据查询策略\n"
            + "### 简单问题（单指标、单维度）\n"
            + "调用 data_query，将用户问题结合上述业务规则改写后传入（例如：业务规则要求增加日期过滤，则在 query 中加入日期条件）。\n\n"
            + "%s%s"
            + QUERY_STRATEGY_RETRY
            + QUERY_STRATEGY_RESULT_PRESENTATION;

    // ── 规划决策模板 ──
    public static final String PLAN_DECISION_TEMPLATE =
            "\n## 本轮规划决策\n"
            + "- 模式: %s\n"
            + "%s"
            + "%s"
            + "%s"
            + "%s";
}

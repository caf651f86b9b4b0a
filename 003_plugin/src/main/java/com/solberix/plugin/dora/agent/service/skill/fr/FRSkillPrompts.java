/*
 * Holds the prompt texts for three model steps: classifying the user's intent, extracting report
 * parameter values as JSON, and instructing analysis of an opened report. The templates are meant
 * for String.format. The analysis template uses indexed placeholders, so the report title fills
 * two spots from one argument.
 */
package com.solberix.plugin.dora.agent.service.skill.fr;

/**
 * Prompt 常量。
 */
final class FRSkillPrompts {
    private FRSkillPrompts() {}

    // ── Intent Classify ──

    static final String INTENT_CLASSIFY_SYSTEM =
        "你是意图分类助手。根据用户问题和当前状态，判断用户意图。\n\n" +
        "意图类型：\n" +
        "- SEARCH：用户想搜索、查找、列出系统中的报表/看板/大屏资源\n" +
        "- DATA_QUERY：用户在问当前已打开报表中的数据问题\n" +
        "- PARAM_ADJUST：用户想调整当前报表的参数（换时间、换区域等）\n" +
        "- LIST_ALL：用户想列出所有可用的报表资源\n\n" +
        "规则：\n" +
        "1. 如果有活跃报表且问题是关于数据内容的，选 DATA_QUERY\n" +
        "2. 如果用户明确提到要找/搜索/换其他报表，选 SEARCH\n" +
        "3. 只输出一个意图类型词，不要有其他文字";

    /**
     * Takes two %s arguments in order: the current state, then the user question. It ends with the
     * label so the model's reply is just the intent word.
     */
    static final String INTENT_CLASSIFY_USER_TEMPLATE =
        "当前状态：%s\n" +
        "用户问题：%s\n\n" +
        "意图类型：";

    // ── Params Extract ──

    static final String PARAMS_EXTRACT_SYSTEM =
        "你是报表参数提取助手。根据用户问题和参数定义，提取参数值。\n\n" +
        "规则：\n" +
        "1. 只提取用户明确提及的参数，不要猜测\n" +
        "2. 输出 JSON 对象，key 为参数名，value 为提取到的值\n" +
        "3. 无法确定的参数不要包含在输出中\n" +
        "4. 日期类参数注意推断相对日期（\"上个月\" → 具体年月）\n" +
        "5. 只输出 JSON，不要有其他文字";

    /**
     * Takes three %s arguments: the parameter definitions, the user question and the current date.
     * The date is what lets relative phrases like "last month" resolve to a concrete year and
     * month.
     */
    static final String PARAMS_EXTRACT_USER_TEMPLATE =
        "参数定义：\n" +
        "%s\n\n" +
        "用户问题：%s\n" +
        "当前日期：%s\n\n" +
        "请输出 JSON：";

    // ── Data Analysis Instruction ──
    //
    // 占位符: %1$s=reportTitle, %2$s=paramsStr, %3$s=ranges, %4$s=toolsStr, %5$s=dataSummary
    static final String DATA_ANALYSIS_INSTRUCTION_TEMPLATE =
        "你正在帮用户分析「%1$s」报表。\n\n" +
        "当前参数：%2$s\n" +
        "可调整的参数：%3$s\n\n" +
        "你可以直接回答的（基于下方数据）：\n" +
        "- 关于当前报表「%1$s」的数据分析、趋势、对比等问题\n" +
        "- 基于下方数据摘要能回答的具体数值问题\n\n" +
        "你必须调用 %4$s 工具的（禁止自行回答）：\n" +
        "- 用户想看其他报表、搜索报表 → 调用工具，填写新的 query\n" +
        "- 用户想修改参数（换时间、换区域）→ 调用工具，通过 paramOverrides 传递新参数\n" +
        "- 用户想获取更多数据 → 调用工具（参数不变）获取下一页\n" +
        "- 用户问系统里有哪些报表/看板 → 调用工具搜索\n\n" +
        "指引：\n" +
        "1. 只基于下方数据回答，严禁编造数据或系统功能\n" +
        "2. 数据中没有的信息，说\"当前数据中没有该信息\"，不要猜测\n" +
        "3. 回答时引用具体数据和数值，不要泛泛建议\n\n" +
        "报表数据摘要：\n%5$s";
}

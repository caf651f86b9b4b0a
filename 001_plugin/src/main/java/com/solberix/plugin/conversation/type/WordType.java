package com.solberix.plugin.conversation.type;

/**
 * Kinds of word a question is split into. The UNK constants cover words matched to no other kind.
 * UNK_UNANALYZABLE marks words left for manual handling on the web side.
 */
public enum WordType {
    /**
     * 表名
     */
    TABLE_NAME,
    /**
     * 维度
     */
    DIMENSION,
    /**
     * 指标
     */
    METRIC,
    /**
     * 维度下枚举
     */
    DIMENSION_ENUM,
    /**
     * 日期范围
     */
    DATE_RANGE,
    /**
     * 日期维度
     */
    DATE_DIMENSION,
    /**
     * 时间单位
     */
    TIMEUNIT,
    /**
     * 数字
     */
    NUMBER,
    /**
     * 计算逻辑
     */
    AGGREGATE_TYPE,
    /**
     * 快速计算类型
     */
    SWIFT_COMPUTE_TYPE,
    /**
     * 操作符
     */
    OPERATOR,
    /**
     * 未识别
     */
    UNK,
    /**
     * 未识别_已忽略
     */
    UNK_IGNORED,
    /**
     * 未识别_名词
     */
    UNK_NOUN,
    /**
     * 未识别_动词
     */
    UNK_VERB,
    /***主体名  占位***/
    ORIGIN,
    /***俚语***/
    SLANG,
    /***参数***/
    PARAMETER,
    /***字符函数-字符串目标值***/
    STRING_FUNCTION_VALUE,
    /***原始查询***/
    VIS,
    /**
     * 指标值-待替换
     */
    METRIC_VALUE,
    /**
     * 字段枚举值-待替换
     */
    DIMENSION_VALUE,
    /**************************************未分析***********************************/
    /**
     * 未分析词，在WEB端需要人工处理时值
     */
    UNK_UNANALYZABLE,

}

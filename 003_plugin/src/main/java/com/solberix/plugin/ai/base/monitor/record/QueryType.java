/*
 * Enum of question sources in monitoring records, each constant holding its own name as its value,
 * which fromValue maps back to the constant.
 */
package com.solberix.plugin.ai.base.monitor.record;

/**
 * 监控记录中问答的来源类型，以 value 存入记录。
 * 对话中的问答用问答类型的名称（DataQuery、AnalysisBreak、Knowledge），接口调用为 API_CALL，仪表板问答为 DASHBOARD
 */
public enum QueryType {
    DataQuery("DataQuery"),
    AnalysisBreak("AnalysisBreak"),
    Knowledge("Knowledge"),
    API_CALL("API_CALL"),
    DASHBOARD("DASHBOARD");

    private final String value;

    QueryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 未知或为空的值为 null
     */
    public static QueryType fromValue(String value) {
        for (QueryType type : values()) {
            // The match is case-sensitive: "dashboard" finds nothing, while "DASHBOARD" gives
            // DASHBOARD.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

package com.solberix.plugin.dora.agent.service.datacenter.file.parser;

/**
 * 描述：定义解析后列类型枚举。
 */
public enum ParsedColumnType {
    // 表示文本类型。
    TEXT,
    // 表示数值类型。
    NUMBER,
    // 表示日期类型。
    DATE,
    // 表示布尔类型。
    BOOLEAN,
    // 表示未知类型。
    UNKNOWN
}

/*
 * Lists three transports and turns free text into one of them with a linear scan of values(), so
 * parsing never throws.
 */
package com.solberix.plugin.dora.agent.bean.enums;

/**
 * MCP 服务的传输方式。
 */
public enum MCPTransportTypeEnum {
    STDIO,
    SSE,
    HTTP;

    /**
     * 按名称解析（忽略大小写与首尾空白），无法识别时返回 null。
     */
    public static MCPTransportTypeEnum fromString(String value) {
        if (value == null) {
            return null;
        }
        // Trimming comes first, so " sse " matches SSE. An empty string after trimming matches no
        // name and falls through to null.
        String normalized = value.trim();
        for (MCPTransportTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(normalized)) {
                return type;
            }
        }
        return null;
    }
}

/*
 * Tags each kind of content that gets sent (thinking process, report, document widgets, widgets)
 * with a number from 0 to 3.
 */
package com.solberix.plugin.assistant.general.common;

public enum DocSendType {
    THINK(0, "思考过程"),
    REPORT(1, "分析报告"),
    DOC_WIDGETS(2, "分析文档组件"),
    WIDGETS(3, "组件"),
    /**
     * The lone semicolon ends the constant list, so new constants can be added above it.
     */
    ;
    final int code;
    final String name;

    DocSendType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}

package com.solberix.plugin.chat.dashboard.dto.config;

/**
 * 模板类型
 *
 */
public enum TemplateType {
    /**
     * 默认内置模板
     */
    DEFAULT,

    /**
     * 系统级模板
     */
    SYSTEM,

    /**
     * 用户级模板
     */
    USER
}

package com.solberix.plugin.conversation.type;

/**
 * Three preload levels: all values, a limited part, or none.
 */
public enum FieldPreLoadType {
    // 全部预加载
    ALL,
    // 部分预加载
    LIMIT,
    // 不预加载
    IGNORE
}

package com.solberix.plugin.conversation.bean.common;

/**
 * 可加性类型
 *
 */
public enum AdditiveType {
    /**
     * 半可加
     */
    SemiAdditive,
    /**
     * 不可加
     */
    NonAdditive,
    /**
     * 可加
     */
    Additive
}

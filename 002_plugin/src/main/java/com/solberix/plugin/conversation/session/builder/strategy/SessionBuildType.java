/*
 * Keys under which the strategy manager registers and looks up each session-building strategy.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

public enum SessionBuildType {
    /**
     * 根据query构造会话
     */
    QUERY,
    /**
     * 根据主题域id构造会话主题
     */
    SUBJECT_ID,
    /**
     * 根据主题域id构造会话主题(api中使用)
     */
    SUBJECT_ID_API,

    /**
     * 根据标签id构造会话主题
     */
    TAG_ID;

}

/*
 * Tells whether a feedback record is a like or a dislike, stored by constant name.
 */
package com.solberix.plugin.ai.base.monitor.record;

public enum FeedbackType {
    /**
     * 喜欢
     */
    LIKE,
    /**
     * 不喜欢
     */
    DISLIKE
}

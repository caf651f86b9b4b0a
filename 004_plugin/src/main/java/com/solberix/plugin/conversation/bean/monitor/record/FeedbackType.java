package com.solberix.plugin.conversation.bean.monitor.record;

/**
 * Description:the types of feedback.
 * FeedbackType has two types:
 *  1. LIKE：it means that the user is satisfied with the current state
 *  2. DISLIKE：it means that the user is not satisfied with the current status, but it does not necessarily mean that something went wrong.
 */
public enum FeedbackType {
    /**
     * the user is satisfied with the current status.
     */
    LIKE,

    /**
     * the user is not satisfied with the current status, but it does not necessarily mean that something went wrong.
     */
    DISLIKE
}

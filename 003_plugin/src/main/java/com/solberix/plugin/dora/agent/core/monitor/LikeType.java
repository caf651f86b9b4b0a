/*
 * Enumerates a like, a dislike, or no reaction.
 */
package com.solberix.plugin.dora.agent.core.monitor;

/**
 * 点赞/点踩类型。
 */
public enum LikeType {
    LIKE,
    DISLIKE,
    NONE
}

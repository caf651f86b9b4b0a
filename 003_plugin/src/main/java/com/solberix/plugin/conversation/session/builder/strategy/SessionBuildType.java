/*
 * Kinds of input a session can be opened from, one strategy each.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

public enum SessionBuildType {
    DC,
    QUERY,
    SUBJECT_ID,
    SUBJECT_ID_API,
    TAG_ID;
}

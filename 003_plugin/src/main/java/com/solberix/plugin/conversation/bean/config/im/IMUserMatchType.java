/*
 * Ways to match IM users: by user ID directly or by a regex.
 */
package com.solberix.plugin.conversation.bean.config.im;

public enum IMUserMatchType {
    USER_ID,
    REGEX;
}

/*
 * Tag kinds for conversation items; DASHBOARD is the only one.
 */
package com.solberix.plugin.conversation.type;

public enum ItemTagType {
    DASHBOARD
}

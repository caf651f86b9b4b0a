/*
 * Visitor identity levels checked by the share access guard, from anonymous upward.
 */
package com.solberix.plugin.dora.agent.service.share;

/**
 * 分享访问者身份。
 */
public enum ShareVisitor {

    ANONYMOUS,
    LOGGED_IN,
    AGENT_AUTHORIZED
}

/*
 * Lists message states. START and PROCESSING are deprecated.
 */
package com.solberix.plugin.dora.agent.core.message;

public enum AgentMessageStatus {
    @Deprecated
    START,
    @Deprecated
    PROCESSING,
    SUCCESS,
    FAIL,
    INTERRUPT
}

/*
 * Lifecycle states an agent run record can hold.
 */
package com.solberix.plugin.dora.agent.service.chat.run;

public enum DoraRunStatus {
    RUNNING,
    SUCCESS,
    ERROR,
    INTERRUPTED,
    DETACHED
}

/*
 * Adds thread and run ids to the inherited SSE stream data, and equality compares only these two
 * fields.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class AgentCoreBridgeRunStream extends AgentCoreBridgeSseStream {
    private String threadId;
    private String runId;
}

/*
 * Mutable holder with a Lombok builder that carries one agent run to the bridge: the agent, its
 * input and session, a query id, the run scene and mode flags.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AgentCoreBridgeRunRequest {
    private AgentBean agentBean;
    private AgentInput input;
    private AgentSession session;
    private String queryId;
    private AgentRunScene runScene;
    /**
     * Primitive, so it is false whenever the builder leaves it unset.
     */
    private boolean continueFromCheckpoint;
    /**
     * Boxed, so unlike continueFromCheckpoint it stays null when the builder leaves it unset.
     */
    private Boolean thinkingEnabled;
    private Boolean planMode;
}

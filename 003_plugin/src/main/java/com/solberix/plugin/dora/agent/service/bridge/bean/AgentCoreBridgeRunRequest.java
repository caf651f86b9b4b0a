/*
 * Holds what one agent run needs as a mutable value object: the agent, the user input, the
 * session, a query ID, the run scene and three run switches. Callers build it with the Lombok
 * builder and read it through getters. The scheduled-push request carries one of these in a field
 * that is excluded from its JSON.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The hand-written getters and setters below take the place of the ones Lombok would generate.
 * planMode has none written, so its getPlanMode and setPlanMode come from these annotations.
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
@Builder
public class AgentCoreBridgeRunRequest {
    private AgentBean agentBean;
    private AgentInput input;
    private AgentSession session;
    private String queryId;
    private AgentRunScene runScene;
    /**
     * This flag is primitive, so a builder that never sets it yields false.
     */
    private boolean continueFromCheckpoint;
    /**
     * These flags are boxed, so if left unset they are null rather than false, and any caller that
     * unboxes them must check for null first.
     */
    private Boolean thinkingEnabled;
    private Boolean planMode;

    AgentCoreBridgeRunRequest(AgentBean agentBean, AgentInput input, AgentSession session, String queryId, AgentRunScene runScene, boolean continueFromCheckpoint, Boolean thinkingEnabled, Boolean planMode) {
        this.agentBean = agentBean;
        this.input = input;
        this.session = session;
        this.queryId = queryId;
        this.runScene = runScene;
        this.continueFromCheckpoint = continueFromCheckpoint;
        this.thinkingEnabled = thinkingEnabled;
        this.planMode = planMode;
    }

    public AgentBean getAgentBean() {
        return this.agentBean;
    }

    public AgentInput getInput() {
        return this.input;
    }

    public AgentSession getSession() {
        return this.session;
    }

    public String getQueryId() {
        return this.queryId;
    }

    public AgentRunScene getRunScene() {
        return this.runScene;
    }

    public boolean isContinueFromCheckpoint() {
        return this.continueFromCheckpoint;
    }

    public Boolean getThinkingEnabled() {
        return this.thinkingEnabled;
    }

    public void setAgentBean(AgentBean agentBean) {
        this.agentBean = agentBean;
    }

    public void setInput(AgentInput input) {
        this.input = input;
    }

    public void setSession(AgentSession session) {
        this.session = session;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public void setRunScene(AgentRunScene runScene) {
        this.runScene = runScene;
    }

    public void setContinueFromCheckpoint(boolean continueFromCheckpoint) {
        this.continueFromCheckpoint = continueFromCheckpoint;
    }

    public void setThinkingEnabled(Boolean thinkingEnabled) {
        this.thinkingEnabled = thinkingEnabled;
    }

}

package com.solberix.plugin.dora.agent.core.session;

/**
 * Agent runtime setup scene.
 */
public enum AgentRunScene {
    /**
     * Stored in the runtime context under AGENT_RUN_SCENE_CONTEXT_KEY.
     */
    FORMAL,
    PREVIEW,
    SCHEDULED
}

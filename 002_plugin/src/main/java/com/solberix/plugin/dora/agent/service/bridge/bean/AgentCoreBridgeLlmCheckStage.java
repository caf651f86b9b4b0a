/*
 * Fixed set of stages for checking a language model through the bridge.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

public enum AgentCoreBridgeLlmCheckStage {
    BASIC_CONNECTIVITY,
    TOOL_CALL,
    CONTENT_ARRAY
}

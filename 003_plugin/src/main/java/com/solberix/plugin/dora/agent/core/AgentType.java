/*
 * Lists three agent execution styles; the enum is marked deprecated.
 */
package com.solberix.plugin.dora.agent.core;

@Deprecated
public enum AgentType {
    REACT,
    PLAN_AND_EXECUTE,
    CONVERSATIONAL
}

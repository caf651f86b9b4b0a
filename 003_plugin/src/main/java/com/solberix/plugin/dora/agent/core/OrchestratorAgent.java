package com.solberix.plugin.dora.agent.core;

/**
 * 编排智能体接口
 */
@Deprecated
public interface OrchestratorAgent extends Agent {
}

package com.solberix.plugin.dora.agent.core;

/**
 * 工作智能体接口
 *
 */
public interface WorkerAgent extends Agent {
}

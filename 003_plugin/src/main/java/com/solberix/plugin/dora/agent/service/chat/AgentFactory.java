package com.solberix.plugin.dora.agent.service.chat;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.Agent;

/**
 * Agent创建工厂
 * 根据AgentBean配置创建完整的Agent实例
 */
public interface AgentFactory {

    /**
     * 根据AgentBean配置创建Agent实例
     *
     * @param agentBean Agent配置
     * @return 完整的Agent实例
     * @throws IllegalArgumentException 如果agentBean为null
     */
    Agent createAgent(AgentBean agentBean);
}

package com.solberix.plugin.dora.agent.service.agents;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.service.dto.AgentCountLimitDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentNameDTO;

import java.util.List;
import java.util.Locale;

/**
 * Agent service interface
 * Responsible for Agent CRUD operations and publish management
 */
public interface AgentService {
    /**
     * Get all agents.
     */
    List<AgentBean> getAllAgents();

    /**
     * Query Agents shown in the Workspace.
     */
    List<AgentBean> getPublishedWorkspaceDisplayAgents();

    /**
     * Agents the caller may edit.
     */
    List<AgentBean> getEditableAgents(UserAuthority userAuthority);

    /**
     * Lightweight editable agent list.
     */
    List<AgentDTO> getEditableAgentSummaries(UserAuthority userAuthority);

    /**
     * Lightweight editable id/name pairs.
     */
    List<AgentNameDTO> getEditableAgentNames(UserAuthority userAuthority);

    /**
     * Get agent by ID
     * @param agentId Agent ID
     * @return Agent bean
     */
    AgentBean getAgentById(String agentId);

    /**
     * Get a lightweight agent by ID.
     * Use {@link #getAgentById(String)} when the caller needs full config.
     */
    AgentBean getAgentSummaryById(String agentId);

    /**
     * Get skill configurations by agent ID
     * @param agentId Agent ID
     * @return List of skill beans
     */
    List<SkillBean> getAgentSkills(String agentId);

    /**
     * Save agent (create or update)
     * @param agentBean Agent bean
     */
    void saveAgent(AgentBean agentBean);

    /**
     * Ensure the built-in Dora system agent exists.
     */
    void ensureDoraAgent();

    /**
     * Update the LLM used by the built-in Dora system agent.
     */
    void saveDoraAgentLlmConfig(String agentId, String llmConfigId);

    /**
     * Delete agent
     * @param agentId Agent ID
     */
    void deleteAgent(String agentId);

    /**
     * Publish agent
     * @param agentId Agent ID
     */
    void publishAgent(String agentId);

    /**
     * Unpublish agent
     * @param agentId Agent ID
     */
    void unpublishAgent(String agentId);
    /**
     * Get all published agents
     * @return List of published agents
     */
    List<AgentBean> getPublishedAgents();

    /**
     * 获取指定类型的已发布智能体（发布快照）。
     */
    List<AgentBean> getPublishedAgentsByType(AgentType agentType);

    /**
     * Get published agent by ID.
     * @param agentId Agent ID
     * @return Published agent bean
     */
    AgentBean getPublishedAgentById(String agentId);

    /**
     * Create default agent based on agent type
     * @param agentType Agent type
     * @param userAuthority UserAuthority
     * @param locale Locale for i18n
     * @return Created agent bean
     */
    AgentBean createAgent(AgentType agentType, UserAuthority userAuthority, Locale locale);

    /**
     * 创建agent功能
     * @param agentBean Agent bean
     */
    void createAgent(AgentBean agentBean);

	/**
	 * Get current agent count and configured upper limit.
	 */
	AgentCountLimitDTO getAgentCountLimit();

    /**
     * Test Agent Connectivity
     *
     * @param connectMethod 连接方式
     * @param apiUrl 请求地址
     * @param apiToken 令牌
     * @return 是否连接成功
     */
    boolean testAgentConnection(String connectMethod, String apiUrl, String apiToken);
}

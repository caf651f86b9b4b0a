package com.solberix.plugin.dora.agent.service.avatar;

import com.solberix.plugin.dora.agent.service.dto.AgentDefaultAvatarDTO;

/**
 * 应用默认 Agent 默认头像配置服务。
 */
public interface AgentDefaultAvatarService {

    /**
     * 获取应用默认 Agent 默认头像配置。
     *
     * @return 配置结果
     */
    AgentDefaultAvatarDTO getDefaultAvatar();

    /**
     * 保存应用默认 Agent 默认头像配置。
     *
     * @param dto 配置请求
     * @return 保存后的配置结果
     */
    AgentDefaultAvatarDTO saveDefaultAvatar(AgentDefaultAvatarDTO dto);

    /**
     * 为新建智能体解析头像落地值；自定义模式会复制已配置的默认头像。
     *
     * @param agentId 智能体 ID
     * @return 头像落地值
     */
    String resolveAvatarForNewAgent(String agentId);
}

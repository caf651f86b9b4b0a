/*
 * Declares the agent tag operations. Callers can read the grouped tag tree, filtered by keyword,
 * or replace it whole, and can link, unlink and look up the tags of one agent or of many agents at
 * once.
 */
package com.solberix.plugin.dora.agent.service.tag;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.AgentTagBean;
import com.solberix.plugin.dora.agent.service.dto.AgentTagTreeDTO;

import java.util.List;
import java.util.Map;

public interface AgentTagService {

    AgentTagTreeDTO getTagTree(String keyword);

    void replaceTagTree(AgentTagTreeDTO tagTree, UserAuthority loginUser);

    void syncAgentTags(String agentId, List<String> tagIds);

    void removeAgentTags(String agentId);

    List<String> getAgentTagIds(String agentId);

    List<AgentTagBean> getAgentTagBeans(String agentId);

    Map<String, List<AgentTagBean>> getAgentTagBeansByAgentIds(List<String> agentIds);
}

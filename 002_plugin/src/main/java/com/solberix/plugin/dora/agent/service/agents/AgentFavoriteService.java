package com.solberix.plugin.dora.agent.service.agents;

import java.util.List;
import java.util.Set;

/**
 * A user's favorite agents.
 */
public interface AgentFavoriteService {

    void favorite(String userId, String agentId);

    void unfavorite(String userId, String agentId);

    /**
     * @param limit null, zero or negative means no limit
     */
    List<String> listFavoriteAgentIds(String userId, Integer limit);

    Set<String> listFavoriteAgentIdSet(String userId);
}

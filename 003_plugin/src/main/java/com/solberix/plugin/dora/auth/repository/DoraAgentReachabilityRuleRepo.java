/*
 * Declares storage for reachability rules looked up by agent id, returned as an Optional, with
 * upsert and delete by agent id and bulk reads over all rules or a list of agent ids.
 */
package com.solberix.plugin.dora.auth.repository;

import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;

import java.util.List;
import java.util.Optional;

public interface DoraAgentReachabilityRuleRepo {

    void save(DoraAgentReachabilityRuleEntity entity);

    void saveOrUpdateByAgentId(DoraAgentReachabilityRuleEntity entity);

    Optional<DoraAgentReachabilityRuleEntity> findByAgentId(String agentId);

    List<DoraAgentReachabilityRuleEntity> listAll();

    List<DoraAgentReachabilityRuleEntity> listByAgentIds(List<String> agentIds);

    void deleteByAgentId(String agentId);
}

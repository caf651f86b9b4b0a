/*
 * Declares storage for reachability entries, each keyed by an agent id together with a principal
 * type and principal id. A single lookup returns an Optional; a bulk read returns a List. Deletes
 * work by agent, by principal, or by both together. save and saveOrUpdateByAgentAndPrincipal
 * differ in that the latter names the agent-plus-principal key as its match.
 */
package com.solberix.plugin.dora.auth.repository;

import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;

import java.util.List;
import java.util.Optional;

public interface DoraAgentReachabilityEntryRepo {

    void save(DoraAgentReachabilityEntryEntity entity);

    void saveOrUpdateByAgentAndPrincipal(DoraAgentReachabilityEntryEntity entity);

    /**
     * The parameters are principal type, principal id and then agent id, even though the method
     * name puts the agent first. deleteByAgentIdAndPrincipal uses the same order.
     */
    Optional<DoraAgentReachabilityEntryEntity> findByAgentIdAndPrincipal(DoraPrincipalType principalType,
                                                                         String principalId,
                                                                         String agentId);

    List<DoraAgentReachabilityEntryEntity> listByAgentId(String agentId);

    List<DoraAgentReachabilityEntryEntity> listByPrincipal(DoraPrincipalType principalType,
                                                           String principalId);

    /**
     * Narrows one principal's entries to the given agent ids in a single call.
     */
    List<DoraAgentReachabilityEntryEntity> listByPrincipalAndAgentIds(DoraPrincipalType principalType,
                                                                     String principalId,
                                                                     List<String> agentIds);

    void deleteByAgentId(String agentId);

    void deleteByAgentIdAndPrincipal(DoraPrincipalType principalType,
                                     String principalId,
                                     String agentId);

    /**
     * Removes every entry of one principal across all agents, while deleteByAgentId clears every
     * principal's entries for one agent.
     */
    void deleteByPrincipal(DoraPrincipalType principalType, String principalId);
}

/*
 * Declares lookups that return entity objects rather than DTOs: enabled role bindings per user,
 * enabled permissions per role id, agent reachability rules and entries, and per-user scope
 * entries.
 */
package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;

import java.util.List;
import java.util.Optional;

public interface DoraAuthQueryService {
    List<DoraPrincipalRoleBindingEntity> listEnabledRoleBindingsForUser(String userId);

    /**
     * List form of the single-user binding lookup, for loading several users in one call.
     */
    List<DoraPrincipalRoleBindingEntity> listEnabledRoleBindingsForUsers(List<String> userIds);

    List<DoraPermissionEntity> listEnabledPermissionsByRoleIds(List<String> roleIds);

    /**
     * Returns an Optional because an agent may have no rule, while the other methods here return
     * lists.
     */
    Optional<DoraAgentReachabilityRuleEntity> getReachabilityRule(String agentId);

    List<DoraAgentReachabilityRuleEntity> listReachabilityRules();

    List<DoraAgentReachabilityRuleEntity> listReachabilityRulesByAgentIds(List<String> agentIds);

    List<DoraAgentReachabilityEntryEntity> listReachabilityEntries(String agentId);

    /**
     * Limited to the user's own entries for the given agent ids.
     */
    List<DoraAgentReachabilityEntryEntity> listReachabilityEntriesForUser(String userId, List<String> agentIds);

    /**
     * Also narrowed by resource type.
     */
    List<DoraPrincipalScopeEntryEntity> listScopeEntriesForUser(String userId, String resourceType);
}

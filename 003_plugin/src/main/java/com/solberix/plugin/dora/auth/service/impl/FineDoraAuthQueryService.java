/*
 * Implements the auth query contract by delegating to six repositories: role bindings,
 * role-permission links, permissions, agent reachability rules, reachability entries and principal
 * scope entries. Every user-oriented query fixes the principal type to USER, so callers pass only
 * IDs. The one method with logic of its own resolves permissions for roles in two steps, through
 * the link table and then the permission table, and drops disabled permissions. It holds no state
 * beyond the repository references.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraRolePermissionEntity;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.repository.DoraAgentReachabilityEntryRepo;
import com.solberix.plugin.dora.auth.repository.DoraAgentReachabilityRuleRepo;
import com.solberix.plugin.dora.auth.repository.DoraPermissionRepo;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalRoleBindingRepo;
import com.solberix.plugin.dora.auth.repository.DoraPrincipalScopeEntryRepo;
import com.solberix.plugin.dora.auth.repository.DoraRolePermissionRepo;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * FineDora 授权查询服务实现：通过各仓储读取 Dora 授权数据。
 */
@AutoBind
public class FineDoraAuthQueryService implements DoraAuthQueryService {

    private final DoraPrincipalRoleBindingRepo principalRoleBindingRepo;
    private final DoraRolePermissionRepo rolePermissionRepo;
    private final DoraPermissionRepo permissionRepo;
    private final DoraAgentReachabilityRuleRepo agentReachabilityRuleRepo;
    private final DoraAgentReachabilityEntryRepo agentReachabilityEntryRepo;
    private final DoraPrincipalScopeEntryRepo principalScopeEntryRepo;

    /**
     * Looks up each repository bean from ConversationContext. The second constructor takes the
     * same repositories directly, in the same order, so other instances can be supplied.
     */
    public FineDoraAuthQueryService() {
        this(
                ConversationContext.getBean(DoraPrincipalRoleBindingRepo.class),
                ConversationContext.getBean(DoraRolePermissionRepo.class),
                ConversationContext.getBean(DoraPermissionRepo.class),
                ConversationContext.getBean(DoraAgentReachabilityRuleRepo.class),
                ConversationContext.getBean(DoraAgentReachabilityEntryRepo.class),
                ConversationContext.getBean(DoraPrincipalScopeEntryRepo.class));
    }

    public FineDoraAuthQueryService(DoraPrincipalRoleBindingRepo principalRoleBindingRepo,
                                    DoraRolePermissionRepo rolePermissionRepo,
                                    DoraPermissionRepo permissionRepo,
                                    DoraAgentReachabilityRuleRepo agentReachabilityRuleRepo,
                                    DoraAgentReachabilityEntryRepo agentReachabilityEntryRepo,
                                    DoraPrincipalScopeEntryRepo principalScopeEntryRepo) {
        this.principalRoleBindingRepo = principalRoleBindingRepo;
        this.rolePermissionRepo = rolePermissionRepo;
        this.permissionRepo = permissionRepo;
        this.agentReachabilityRuleRepo = agentReachabilityRuleRepo;
        this.agentReachabilityEntryRepo = agentReachabilityEntryRepo;
        this.principalScopeEntryRepo = principalScopeEntryRepo;
    }

    @Override
    public List<DoraPrincipalRoleBindingEntity> listEnabledRoleBindingsForUser(String userId) {
        // Returns whatever the repository's listEnabledByPrincipal call yields for this user; no
        // filtering happens here.
        return principalRoleBindingRepo.listEnabledByPrincipal(DoraPrincipalType.USER, userId);
    }

    @Override
    public List<DoraPrincipalRoleBindingEntity> listEnabledRoleBindingsForUsers(List<String> userIds) {
        // Batch form of the single-user query. The userIds list is passed through unchanged,
        // including when it is null or empty.
        return principalRoleBindingRepo.listEnabledByPrincipals(DoraPrincipalType.USER, userIds);
    }

    @Override
    public List<DoraPermissionEntity> listEnabledPermissionsByRoleIds(List<String> roleIds) {
        // Returns an immutable empty list before any query runs when no role IDs are given.
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        // distinct collapses permissions linked to several roles: roles r1 and r2 both linked to
        // p1 produce the single ID p1, so p1 is fetched once.
        List<String> permissionIds = rolePermissionRepo.findByRoleIds(roleIds).stream()
                .map(DoraRolePermissionEntity::getPermissionId)
                .distinct()
                .collect(Collectors.toList());
        // Enabled filtering happens in memory after loading by ID, so disabled permissions are
        // fetched and then dropped from the result.
        return permissionRepo.findByIds(permissionIds).stream()
                .filter(DoraPermissionEntity::isEnabled)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<DoraAgentReachabilityRuleEntity> getReachabilityRule(String agentId) {
        // The repository's Optional is returned as is, so an agent without a rule shows up as an
        // empty Optional rather than null.
        return agentReachabilityRuleRepo.findByAgentId(agentId);
    }

    @Override
    public List<DoraAgentReachabilityRuleEntity> listReachabilityRules() {
        return agentReachabilityRuleRepo.listAll();
    }

    @Override
    public List<DoraAgentReachabilityRuleEntity> listReachabilityRulesByAgentIds(List<String> agentIds) {
        return agentReachabilityRuleRepo.listByAgentIds(agentIds);
    }

    @Override
    public List<DoraAgentReachabilityEntryEntity> listReachabilityEntries(String agentId) {
        return agentReachabilityEntryRepo.listByAgentId(agentId);
    }

    @Override
    public List<DoraAgentReachabilityEntryEntity> listReachabilityEntriesForUser(String userId, List<String> agentIds) {
        // Entries are narrowed to USER principals with this ID and to the given agent IDs in one
        // repository call.
        return agentReachabilityEntryRepo.listByPrincipalAndAgentIds(DoraPrincipalType.USER, userId, agentIds);
    }

    @Override
    public List<DoraPrincipalScopeEntryEntity> listScopeEntriesForUser(String userId, String resourceType) {
        // Scope entries for this user are narrowed to a single resource type; the resource type
        // string is passed through unchanged.
        return principalScopeEntryRepo.listByPrincipalAndResourceType(DoraPrincipalType.USER, userId, resourceType);
    }
}

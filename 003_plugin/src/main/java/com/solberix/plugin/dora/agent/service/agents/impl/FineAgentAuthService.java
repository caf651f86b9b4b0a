/*
 * Decides whether a caller may edit, publish or reach an agent, and serves an agent's reachability
 * rule. Reachability checks build a DoraResourceContext per agent from the stored rule's base mode
 * (SELECTED when absent), the caller's own entry effects, and an ALLOW for the creator when no
 * usable rule exists, then hand it to the scope access service under AGENT_USE_READ. Editing is
 * open to super admins or the user whose name equals the agent's createdBy. Publishing depends on
 * the caller's capability scope items for resource type "agent" carrying ALLOW at PUBLIC or SELF
 * scope.
 */
package com.solberix.plugin.dora.agent.service.agents.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.plugin.dora.auth.exception.DoraForbiddenException;
import com.solberix.plugin.dora.auth.model.DoraResourceContext;
import com.solberix.plugin.dora.auth.service.DoraAuthConfigService;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;
import com.solberix.plugin.dora.auth.service.DoraScopeAccessService;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityEntryDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraAgentReachabilityRuleDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Collaborators are fixed at construction and no other state is kept, so each call reads rules,
 * entries and capabilities afresh.
 */
@AutoBind
public class FineAgentAuthService implements AgentAuthService {

    private final DoraAuthConfigService authConfigService;
    private final AgentService agentService;
    private final DoraScopeAccessService scopeAccessService;
    private final DoraAuthQueryService authQueryService;
    private final DoraUserService userService;

    /**
     * Resolves every collaborator from ConversationContext once, so the beans found at
     * construction are the ones used for the life of this instance.
     */
    public FineAgentAuthService() {
        this(
                ConversationContext.getBean(DoraAuthConfigService.class),
                ConversationContext.getBean(AgentService.class),
                ConversationContext.getBean(DoraScopeAccessService.class),
                ConversationContext.getBean(DoraAuthQueryService.class),
                ConversationContext.getBean(DoraUserService.class)
        );
    }

    /**
     * Takes collaborators directly instead of from ConversationContext; they are stored without
     * null checks.
     */
    FineAgentAuthService(
            DoraAuthConfigService authConfigService,
            AgentService agentService,
            DoraScopeAccessService scopeAccessService,
            DoraAuthQueryService authQueryService,
            DoraUserService userService) {
        this.authConfigService = authConfigService;
        this.agentService = agentService;
        this.scopeAccessService = scopeAccessService;
        this.authQueryService = authQueryService;
        this.userService = userService;
    }

    @Override
    public void checkAgentEditable(UserAuthority userAuthority, AgentBean agentBean) {
        if (authConfigService.getCurrentUserCapabilities(userAuthority).isSuperAdmin()) {
            return;
        }
        String currentUsername = userAuthority == null ? null : userAuthority.getUserName();
        if (StringUtils.isEmpty(currentUsername)
                || agentBean == null
                || !StringUtils.equals(currentUsername, agentBean.getCreatedBy())) {
            throw new DoraForbiddenException("No permission to modify agent, agentId=" + (agentBean == null ? null : agentBean.getId()));
        }
    }

    @Override
    public void checkAgentEditable(UserAuthority userAuthority, String agentId) {
        if (authConfigService.getCurrentUserCapabilities(userAuthority).isSuperAdmin()) {
            return;
        }
        AgentBean agentBean = getExistingAgent(agentId);
        String currentUsername = userAuthority == null ? null : userAuthority.getUserName();
        if (StringUtils.isEmpty(currentUsername) || !StringUtils.equals(currentUsername, agentBean.getCreatedBy())) {
            throw new DoraForbiddenException("No permission to modify agent, agentId=" + agentBean.getId());
        }
    }

    @Override
    @NotNull
    public AgentBean getAccessiblePublishedAgent(UserAuthority userAuthority, String agentId) {
        AgentBean agentBean = agentService.getPublishedAgentById(agentId);
        if (agentBean == null) {
            throw new RuntimeException("Agent not found or not published: " + agentId);
        }
        DoraResourceContext resourceContext = buildAgentReachabilityContext(userAuthority, agentId);
        scopeAccessService.checkScopeAccess(userAuthority, DoraPermissionCode.AGENT_USE_READ, resourceContext);
        return agentBean;
    }

    @Override
    @NotNull
    public AgentBean getAccessibleAgent(UserAuthority userAuthority, String agentId) {
        AgentBean agentBean = agentService.getAgentById(agentId);
        if (agentBean == null) {
            throw new RuntimeException("Agent not found: " + agentId);
        }
        DoraResourceContext resourceContext = buildAgentReachabilityContext(userAuthority, agentId);
        scopeAccessService.checkScopeAccess(userAuthority, DoraPermissionCode.AGENT_USE_READ, resourceContext);
        return agentBean;
    }

    @Override
    public boolean userAgentAccessible(UserAuthority userAuthority, String agentId) {
        return scopeAccessService.hasScopeAccess(
                userAuthority,
                DoraPermissionCode.AGENT_USE_READ,
                buildAgentReachabilityContext(userAuthority, agentId)
        );
    }

    /**
     * Without a stored rule, or with one whose base mode is null, the base mode defaults to
     * SELECTED and the creator gets ALLOW.
     * Creator matching resolves the createdBy username to a user id and compares that to the
     * caller's user id. Per-user entries are then added to the same set, so the creator's ALLOW
     * sits beside any entry effects.
     */
    private DoraResourceContext buildAgentReachabilityContext(UserAuthority userAuthority, String agentId) {
        Optional<DoraAgentReachabilityRuleEntity> ruleOptional = authQueryService.getReachabilityRule(agentId);
        // An EnumSet holds each effect once, so several entries with the same effect collapse into
        // one member.
        Set<DoraAuthEffect> effects = EnumSet.noneOf(DoraAuthEffect.class);
        DoraAgentReachabilityBaseMode baseMode;
        if (ruleOptional.isPresent() && ruleOptional.get().getBaseMode() != null) {
            baseMode = ruleOptional.get().getBaseMode();
        } else {
            // Without a stored rule the creator is still allowed to reach the agent
            baseMode = DoraAgentReachabilityBaseMode.SELECTED;
            if (userAuthority != null && StringUtils.isNotBlank(userAuthority.getUserId())) {
                AgentBean agent = agentService.getAgentById(agentId);
                if (agent != null && StringUtils.isNotBlank(agent.getCreatedBy())) {
                    DoraUserDTO creator = userService.getUserByUserName(agent.getCreatedBy());
                    if (creator != null && userAuthority.getUserId().equals(creator.getId())) {
                        effects.add(DoraAuthEffect.ALLOW);
                    }
                }
            }
        }
        // Runs whether or not a rule was found. With a null caller or a blank user id, no entries
        // are read and creator matching is skipped as well, so the effect set stays empty.
        if (userAuthority != null && StringUtils.isNotBlank(userAuthority.getUserId())) {
            List<DoraAgentReachabilityEntryEntity> entries = authQueryService.listReachabilityEntriesForUser(
                    userAuthority.getUserId(),
                    Collections.singletonList(agentId)
            );
            for (DoraAgentReachabilityEntryEntity entry : entries) {
                if (entry != null && entry.getEffect() != null) {
                    effects.add(entry.getEffect());
                }
            }
        }
        return new DoraResourceContext(agentId, baseMode, effects);
    }

    @Override
    @NotNull
    public Set<String> accessibleAgentIds(UserAuthority userAuthority, Collection<String> agentIds) {
        if (agentIds == null || agentIds.isEmpty()) {
            return Collections.emptySet();
        }
        List<String> distinctAgentIds = agentIds.stream()
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        if (distinctAgentIds.isEmpty()) {
            return Collections.emptySet();
        }
        List<DoraResourceContext> resourceContexts = buildAgentReachabilityContexts(userAuthority, distinctAgentIds);
        return scopeAccessService.filterAccessibleResourceIds(
                userAuthority,
                DoraPermissionCode.AGENT_USE_READ,
                resourceContexts
        );
    }

    /**
     * Batch form of buildAgentReachabilityContext: one rule query and one entry query cover all
     * ids, then contexts are assembled in the order of agentIds. Rules with a blank agent id or a
     * null base mode are skipped, so their agents fall back exactly like agents without a rule.
     */
    private List<DoraResourceContext> buildAgentReachabilityContexts(UserAuthority userAuthority, List<String> agentIds) {
        Map<String, DoraAgentReachabilityBaseMode> baseModeByAgentId = new HashMap<>();
        for (DoraAgentReachabilityRuleEntity rule : authQueryService.listReachabilityRulesByAgentIds(agentIds)) {
            if (rule != null && StringUtils.isNotBlank(rule.getAgentId()) && rule.getBaseMode() != null) {
                baseModeByAgentId.put(rule.getAgentId(), rule.getBaseMode());
            }
        }
        Map<String, Set<DoraAuthEffect>> effectsByAgentId = new HashMap<>();
        if (userAuthority != null && StringUtils.isNotBlank(userAuthority.getUserId())) {
            List<DoraAgentReachabilityEntryEntity> entries = authQueryService.listReachabilityEntriesForUser(
                    userAuthority.getUserId(),
                    agentIds
            );
            for (DoraAgentReachabilityEntryEntity entry : entries) {
                if (entry != null && StringUtils.isNotBlank(entry.getAgentId()) && entry.getEffect() != null) {
                    // Effects are grouped per agent id, with the EnumSet created when the first
                    // entry for that agent appears.
                    effectsByAgentId
                            .computeIfAbsent(entry.getAgentId(), key -> EnumSet.noneOf(DoraAuthEffect.class))
                            .add(entry.getEffect());
                }
            }
        }
        List<DoraResourceContext> resourceContexts = new ArrayList<>(agentIds.size());
        for (String agentId : agentIds) {
            DoraAgentReachabilityBaseMode baseMode = baseModeByAgentId.getOrDefault(
                    agentId,
                    DoraAgentReachabilityBaseMode.SELECTED
            );
            // getOrDefault builds a new empty set on each call, so adding the creator ALLOW to an
            // agent without entries never shares a set with another agent.
            Set<DoraAuthEffect> effects = effectsByAgentId.getOrDefault(
                    agentId,
                    EnumSet.noneOf(DoraAuthEffect.class)
            );
            // This applies only when no usable rule was stored; a rule with a null base mode
            // counts as absent. For the creator, ALLOW is added beside that caller's entries
            // gathered above for this agent. Each such agent costs
            // one agent lookup and one user lookup.
            if (!baseModeByAgentId.containsKey(agentId) && userAuthority != null
                    && StringUtils.isNotBlank(userAuthority.getUserId())) {
                // An agent that cannot be loaded, has a blank createdBy, or whose createdBy
                // resolves to no user or to another id keeps SELECTED with only the entry effects.
                AgentBean agent = agentService.getAgentById(agentId);
                if (agent != null && StringUtils.isNotBlank(agent.getCreatedBy())) {
                    DoraUserDTO creator = userService.getUserByUserName(agent.getCreatedBy());
                    if (creator != null && userAuthority.getUserId().equals(creator.getId())) {
                        baseMode = DoraAgentReachabilityBaseMode.SELECTED;
                        effects.add(DoraAuthEffect.ALLOW);
                    }
                }
            }
            resourceContexts.add(new DoraResourceContext(agentId, baseMode, effects));
        }
        return resourceContexts;
    }

    @Override
    public boolean canPublish(UserAuthority userAuthority, DoraResourceScope scope) {
        return hasAgentScopeEntry(userAuthority, scope);
    }

    @Override
    public void checkAgentPublishAuth(UserAuthority userAuthority) {
        if (!canPublish(userAuthority, DoraResourceScope.PUBLIC)
                && !canPublish(userAuthority, DoraResourceScope.SELF)) {
            throw new DoraForbiddenException("No permission to publish agent");
        }
    }

    @Override
    public void checkAgentReachedUserEditAuth(UserAuthority userAuthority,
                                              DoraAgentReachabilityRuleDTO reachabilityDTO,
                                              String creatorId) {
        if (canPublish(userAuthority, DoraResourceScope.PUBLIC)) {
            return;
        }
        if (!canPublish(userAuthority, DoraResourceScope.SELF)) {
            throw new DoraForbiddenException("No permission to edit agent reachability");
        }
        if (reachabilityDTO != null
                && reachabilityDTO.getBaseMode() == DoraAgentReachabilityBaseMode.SELECTED) {
            List<String> allowedPrincipalIds = reachabilityDTO.getEntries() == null
                    ? Collections.emptyList()
                    : reachabilityDTO.getEntries().stream()
                    .filter(e -> e.getEffect() == DoraAuthEffect.ALLOW)
                    .map(DoraAgentReachabilityEntryDTO::getPrincipalId)
                    .collect(Collectors.toList());
            if (allowedPrincipalIds.size() == 1 && allowedPrincipalIds.contains(creatorId)) {
                return;
            }
            throw new DoraForbiddenException("SELF publish only supports creator-only reachability");
        }
        // Reached for a null DTO or any base mode other than SELECTED.
        throw new DoraForbiddenException("SELF publish only supports creator-only reachability");
    }

    @Override
    public DoraAgentReachabilityRuleDTO getAgentReachabilityRule(String agentId) {
        Optional<DoraAgentReachabilityRuleEntity> rule = authQueryService.getReachabilityRule(agentId);
        DoraAgentReachabilityBaseMode baseMode = rule.map(DoraAgentReachabilityRuleEntity::getBaseMode).orElse(DoraAgentReachabilityBaseMode.SELECTED);
        List<DoraAgentReachabilityEntryDTO> entries = authQueryService.listReachabilityEntries(agentId).stream()
                .filter(Objects::nonNull)
                .filter(entry -> entry.getPrincipalType() == DoraPrincipalType.USER)
                .map(DoraAgentReachabilityEntryDTO::fromEntity)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return DoraAgentReachabilityRuleDTO.builder()
                .agentId(agentId)
                .baseMode(baseMode)
                .entries(entries)
                .build();
    }

    /**
     * The super-admin check fetches capabilities once; when it fails they are fetched again and
     * every scope item whose resource type is exactly "agent" is searched for a matching ALLOW
     * entry.
     */
    private boolean hasAgentScopeEntry(UserAuthority userAuthority, DoraResourceScope scope) {
        if (authConfigService.getCurrentUserCapabilities(userAuthority).isSuperAdmin()) {
            return true;
        }
        return authConfigService.getCurrentUserCapabilities(userAuthority).getScopeItems().stream()
                .filter(item -> StringUtils.equals(item.getResourceType(), "agent"))
                .flatMap(item -> item.getEntries().stream())
                .anyMatch(entry -> entry.getScope() == scope && entry.getEffect() == DoraAuthEffect.ALLOW);
    }

    /**
     * An empty id and an unknown agent both raise IllegalArgumentException, unlike the
     * RuntimeException thrown by the access getters.
     */
    private AgentBean getExistingAgent(String id) {
        if (StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("Agent id cannot be empty");
        }
        AgentBean bean = agentService.getAgentById(id);
        if (bean == null) {
            throw new IllegalArgumentException("Agent not found: " + id);
        }
        return bean;
    }
}

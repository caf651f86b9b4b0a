/*
 * Builds one page of published agents for a user-permission view and marks each one as enabled or
 * not for the given user. Agents are filtered by published status and a case-insensitive name
 * match, sorted, and sliced into the requested page. Reachability rules and the user's
 * reachability entries are then fetched and reduced to maps keyed by agent id, limited to that
 * page's agents. Each item's enabled flag comes from resolvePermissionFrontendAgentEnabled.
 */
package com.solberix.plugin.dora.agent.service.agents.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentStatus;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.enums.DoraAgentReachabilityBaseMode;
import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.service.DoraAuthFrontendAgentQueryService;
import com.solberix.plugin.dora.auth.service.DoraAuthQueryService;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraPageResponseDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserAgentVisibilityItemDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.fr.stable.StringUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 用户权限查看的前端可见智能体查询服务实现。
 *
 * <p>返回已发布的智能体卡片，
 * enabled 状态由 Dora 用户权限前端可见性规则计算。
 */
@AutoBind
public class FineDoraAuthFrontendAgentQueryService implements DoraAuthFrontendAgentQueryService {

    /**
     * 智能体服务，用于读取用户权限页面展示的智能体卡片。
     */
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);

    /**
     * Dora 权限查询服务，用于读取可达性规则和用户条目。
     */
    private final DoraAuthQueryService authQueryService = ConversationContext.getBean(DoraAuthQueryService.class);

    /**
     * Dora 用户服务，用于默认可见规则的创建人回退判断。
     */
    private final DoraUserService userService = ConversationContext.getBean(DoraUserService.class);

    /**
     * A page or size below 1 is clamped to 1. The returned total counts every matching published
     * agent, not just the agents on this page.
     */
    @Override
    public DoraPageResponseDTO<DoraUserAgentVisibilityItemDTO> queryPermissionFrontendAgents(
            String userId, String keyword, int page, int size) {
        int safePage = Math.max(page, 1);
        int safeSize = Math.max(size, 1);

        // 用户权限查看页面只展示已发布智能体，enabled 由当前可见性规则计算。
        List<AgentBean> publishedAgents = agentService.getAllAgents().stream()
                .filter(Objects::nonNull)
                .filter(agent -> AgentStatus.PUBLISHED.equals(agent.getAgentStatus()))
                .filter(agent -> containsIgnoreCase(agent.getName(), keyword))
                .sorted(buildPermissionFrontendAgentComparator())
                .collect(Collectors.toList());

        long total = publishedAgents.size();
        // Example with 25 agents and size 10: page 3 gives fromIndex 20 and toIndex 25, so 5
        // items. Page 4 clamps fromIndex to 25 and returns an empty page.
        int fromIndex = Math.min((safePage - 1) * safeSize, publishedAgents.size());
        int toIndex = Math.min(fromIndex + safeSize, publishedAgents.size());
        List<AgentBean> pageAgents = publishedAgents.subList(fromIndex, toIndex);

        // Rules are narrowed to agents on this page. If an agent has several rules, the merge
        // function keeps the first one.
        Map<String, DoraAgentReachabilityBaseMode> baseModeByAgentId = authQueryService.listReachabilityRules().stream()
                .filter(rule -> pageAgents.stream()
                        .anyMatch(agent -> Objects.equals(agent.getId(), rule.getAgentId())))
                .collect(Collectors.toMap(
                        DoraAgentReachabilityRuleEntity::getAgentId,
                        DoraAgentReachabilityRuleEntity::getBaseMode,
                        (left, right) -> left));

        // Only this page's agent ids are requested for the user. Duplicate entries for the same
        // agent keep the first effect.
        Map<String, DoraAuthEffect> effectByAgentId = authQueryService.listReachabilityEntriesForUser(
                        userId, pageAgents.stream().map(AgentBean::getId).collect(Collectors.toList())).stream()
                .collect(Collectors.toMap(
                        DoraAgentReachabilityEntryEntity::getAgentId,
                        DoraAgentReachabilityEntryEntity::getEffect,
                        (left, right) -> left));

        List<DoraUserAgentVisibilityItemDTO> items = pageAgents.stream()
                .map(agent -> DoraUserAgentVisibilityItemDTO.builder()
                        .agentId(agent.getId())
                        .agentName(agent.getName())
                        .enabled(resolvePermissionFrontendAgentEnabled(
                                agent,
                                baseModeByAgentId.get(agent.getId()),
                                effectByAgentId.get(agent.getId()),
                                userId))
                        .build())
                .collect(Collectors.toList());

        return new DoraPageResponseDTO<>(items, total);
    }

    private Comparator<AgentBean> buildPermissionFrontendAgentComparator() {
        // DORA agents come first, then the most recently updated, then the most recently created.
        // Null timestamps sort last at each step.
        return Comparator
                .comparing((AgentBean agent) -> agent.getAgentType() == AgentType.DORA ? 0 : 1)
                .thenComparing(AgentBean::getUpdatedAt,
                        Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(AgentBean::getCreatedAt,
                        Comparator.nullsLast(Comparator.reverseOrder()));
    }

    /**
     * Example: with no user entry and no rule, an agent created by a user name that resolves to
     * userId is enabled. A rule with any base mode other than ALL gives false.
     */
    private boolean resolvePermissionFrontendAgentEnabled(
            AgentBean agent,
            DoraAgentReachabilityBaseMode baseMode,
            DoraAuthEffect effect,
            String userId) {
        // 用户级 DENY 优先级最高，其次是用户级 ALLOW，最后才是基础可见性规则。
        if (effect == DoraAuthEffect.DENY) {
            return false;
        }
        if (effect == DoraAuthEffect.ALLOW) {
            return true;
        }
        if (baseMode == null) {
            if (agent != null && StringUtils.isNotBlank(agent.getCreatedBy())) {
                DoraUserDTO creator = userService.getUserByUserName(agent.getCreatedBy());
                // This creator fallback applies only when there is no user entry and no rule, and
                // userId must be non-null here because equals is called on it.
                return creator != null && userId.equals(creator.getId());
            }
            return false;
        }
        return baseMode == DoraAgentReachabilityBaseMode.ALL;
    }

    /**
     * An empty keyword matches every agent. Otherwise the keyword is trimmed (the name is not),
     * both are lower-cased with Locale.ROOT, and agents with an empty name never match.
     */
    private boolean containsIgnoreCase(String source, String keyword) {
        if (StringUtils.isEmpty(keyword)) {
            return true;
        }
        if (StringUtils.isEmpty(source)) {
            return false;
        }
        return source.toLowerCase(Locale.ROOT).contains(keyword.trim().toLowerCase(Locale.ROOT));
    }
}

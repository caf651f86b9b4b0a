/*
 * Serves the workspace agent lists and the user's favorite marks under /dora/config. Each list
 * endpoint starts from published workspace agents, or from the user's saved favorite ids. It keeps
 * only the agents that one batched agentAuthService.accessibleAgentIds call allows for the current
 * user. It then maps them to AgentDisplayInfoDTO and fills usage counts, tags and the favorite
 * flag as the endpoint needs. Every public handler runs inside aiExceptionHandler.handleException,
 * so exceptions thrown in the lambda, including the IllegalArgumentException from the validators,
 * are passed to that handler with the given log message.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentTagBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.agents.AgentFavoriteService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentTagDTO;
import com.solberix.plugin.dora.agent.service.monitor.MonitorDashboardService;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.agent.service.tag.AgentTagService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.request.AgentFavoriteListRequest;
import com.solberix.plugin.dora.controller.request.AgentFavoriteUpdateRequest;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * 工作空间 Agent 公开接口
 *
 */
@RestController
@RequestMapping("/dora/config")
@DoraPermission
public class AgentWorkspaceController {

    /**
     * Each service is looked up from ConversationContext once, when the controller instance is
     * created, so the context must be able to supply these beans by then.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    private final AgentAuthService agentAuthService = ConversationContext.getBean(AgentAuthService.class);
    private final DoraSessionService doraSessionService = ConversationContext.getBean(DoraSessionService.class);
    private final MonitorDashboardService monitorDashboardService = ConversationContext.getBean(MonitorDashboardService.class);
    private final AgentFavoriteService agentFavoriteService = ConversationContext.getBean(AgentFavoriteService.class);
    private final AgentTagService agentTagService = ConversationContext.getBean(AgentTagService.class);

    /**
     * Lists agents the user has already used, in the order doraSessionService returns their ids,
     * optionally narrowed to one agent type; no usage counts are fetched here.
     */
    @GetMapping("/agents/published/workspace/used")
    public Response getUsedWorkSpaceAgents(@RequestParam(value = "type", required = false) String type,
                                           HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // A blank or missing type becomes null, which matchesAgentType treats as "any type".
            AgentType agentType = StringUtils.isBlank(type) ? null : AgentType.fromString(type);
            List<AgentBean> workspaceAgents = agentService.getPublishedWorkspaceDisplayAgents().stream()
                    .filter(agent -> matchesAgentType(agent, agentType))
                    .collect(Collectors.toList());
            // Access is checked in one batch for all candidate ids rather than once per agent.
            Set<String> accessibleAgentIds = agentAuthService.accessibleAgentIds(
                    userAuthority,
                    workspaceAgents.stream()
                            .map(AgentBean::getId)
                            .collect(Collectors.toList())
            );
            // The map lets the session ids be resolved back to beans; toMap throws
            // IllegalStateException if two candidates share an id.
            Map<String, AgentBean> accessibleAgentsById = workspaceAgents.stream()
                    .filter(agent -> accessibleAgentIds.contains(agent.getId()))
                    .collect(Collectors.toMap(AgentBean::getId, agent -> agent));
            // Passing the accessible set to the session lookup limits the ids it returns, and the
            // order of that list decides the order of the response.
            List<String> recentAgentIds = doraSessionService.findUsedAgentIdsByUserId(userAuthority, accessibleAgentIds);
            // Any returned id with no entry in the accessible map is dropped; e.g. session ids [A,
            // X, C] where only A and C are accessible yield DTOs for A and C, in that order.
            List<AgentDisplayInfoDTO> result = recentAgentIds.stream()
                    .map(accessibleAgentsById::get)
                    .filter(Objects::nonNull)
                    .map(AgentDisplayInfoDTO::fromBean)
                    .collect(Collectors.toList());
            fillTags(result);
            fillFavoriteStatus(result, userAuthority);
            return Response.ok(result);
        }, "get used workspace agents error");
    }

    /**
     * A null agentType matches every agent; otherwise the agent's resolved type must be the same
     * enum constant.
     */
    private boolean matchesAgentType(AgentBean agent, AgentType agentType) {
        return agentType == null || agent.resolveAgentType() == agentType;
    }

    /**
     * Returns every published workspace agent the user may access, keeping the service's order,
     * each with usage count, tags and favorite flag.
     */
    @GetMapping("/agents/workspace/published")
    public Response getPublishedWorkspaceAgents(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            List<AgentBean> candidates = agentService.getPublishedWorkspaceDisplayAgents();
            Set<String> accessibleAgentIds = agentAuthService.accessibleAgentIds(
                    userAuthority,
                    candidates.stream()
                            .map(AgentBean::getId)
                            .collect(Collectors.toList())
            );
            // collectingAndThen hands the filtered list to the enrichment step as a whole, so
            // usage counts and favorites are loaded with one call each instead of once per agent.
            List<AgentDisplayInfoDTO> result = candidates.stream()
                    .filter(agent -> accessibleAgentIds.contains(agent.getId()))
                    .collect(Collectors.collectingAndThen(
                            Collectors.toList(),
                            agents -> toDisplayInfosWithUsageCountAndFavorite(agents, userAuthority)
                    ));
            return Response.ok(result);
        }, "get published workspace agents error");
    }

    /**
     * Validation runs before any write: a blank id, an inaccessible agent or an agent not
     * published to the workspace each throw, and agentFavoriteService.favorite is never reached.
     */
    @PostMapping("/agents/workspace/favorite")
    public Response favoriteWorkspaceAgent(@RequestBody AgentFavoriteUpdateRequest favoriteRequest,
                                           HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String agentId = requireFavoriteAgentId(favoriteRequest);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The lookup applies both the user's access and the published state, and its result
            // goes straight to requireWorkspacePublishedAgent, which rejects null.
            AgentBean agent = agentAuthService.getAccessiblePublishedAgent(userAuthority, agentId);
            requireWorkspacePublishedAgent(agent);
            agentFavoriteService.favorite(userAuthority.getUserId(), agentId);
            return Response.ok(true);
        }, "favorite workspace agent error");
    }

    /**
     * Unlike favorite, this performs no access or publish check, so a user can remove a mark even
     * after the agent is unpublished or their access is withdrawn.
     */
    @PostMapping("/agents/workspace/unfavorite")
    public Response unfavoriteWorkspaceAgent(@RequestBody AgentFavoriteUpdateRequest favoriteRequest,
                                             HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String agentId = requireFavoriteAgentId(favoriteRequest);
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            agentFavoriteService.unfavorite(userAuthority.getUserId(), agentId);
            return Response.ok(true);
        }, "unfavorite workspace agent error");
    }

    /**
     * The body is optional; without it the limit passed to listFavoriteAgentIds is null.
     */
    @PostMapping("/agents/workspace/favorites")
    public Response getFavoriteWorkspaceAgents(@RequestBody(required = false) AgentFavoriteListRequest favoriteRequest,
                                               HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            Integer limit = favoriteRequest == null ? null : favoriteRequest.getLimit();
            // Saved ids are resolved to published agents in the order the favorite service returns
            // them; ids with no published agent, or whose agent is not published to the workspace,
            // are dropped.
            List<AgentBean> candidates = agentFavoriteService.listFavoriteAgentIds(userAuthority.getUserId(), limit).stream()
                    .map(agentService::getPublishedAgentById)
                    .filter(bean -> bean != null
                            && bean.isPublishToWorkspace())
                    .collect(Collectors.toList());
            // Access is checked again here, so an agent favorited earlier disappears from this
            // list once the user can no longer access it.
            Set<String> accessibleAgentIds = agentAuthService.accessibleAgentIds(
                    userAuthority,
                    candidates.stream()
                            .map(AgentBean::getId)
                            .collect(Collectors.toList())
            );
            List<AgentBean> favorites = candidates.stream()
                    .filter(bean -> accessibleAgentIds.contains(bean.getId()))
                    .collect(Collectors.toList());
            // Every item here came from the user's favorites, so the flag is set to true directly
            // instead of querying the favorite set.
            List<AgentDisplayInfoDTO> result = toDisplayInfosWithUsageCount(favorites);
            fillTags(result);
            result.forEach(agent -> agent.setFavorite(true));
            return Response.ok(result);
        }, "get favorite workspace agents error");
    }

    /**
     * Builds DTOs with usage counts; an empty input returns a new empty list without calling the
     * monitor service.
     */
    private List<AgentDisplayInfoDTO> toDisplayInfosWithUsageCount(List<AgentBean> agents) {
        if (agents.isEmpty()) {
            return new ArrayList<AgentDisplayInfoDTO>();
        }
        List<String> agentIds = agents.stream()
                .map(AgentBean::getId)
                .collect(Collectors.toList());
        // One batch query returns counts keyed by agent id; agents absent from the map are counted
        // as 0 below.
        Map<String, Long> usageCounts = monitorDashboardService.queryUsageCountsByAgentIds(agentIds);
        return agents.stream()
                .map(agent -> toDisplayInfoWithUsageCount(agent, usageCounts))
                .collect(Collectors.toList());
    }

    /**
     * Shared enrichment for the published list: usage counts first, then tags, then favorite
     * flags, all on the same DTO list.
     */
    private List<AgentDisplayInfoDTO> toDisplayInfosWithUsageCountAndFavorite(List<AgentBean> agents,
                                                                              UserAuthority userAuthority) {
        List<AgentDisplayInfoDTO> result = toDisplayInfosWithUsageCount(agents);
        fillTags(result);
        fillFavoriteStatus(result, userAuthority);
        return result;
    }

    /**
     * For example, with usageCounts {A=5}, agent A gets 5 and agent B gets 0L.
     */
    private AgentDisplayInfoDTO toDisplayInfoWithUsageCount(AgentBean agent, Map<String, Long> usageCounts) {
        AgentDisplayInfoDTO dto = AgentDisplayInfoDTO.fromBean(agent);
        dto.setUsageCount(usageCounts.getOrDefault(agent.getId(), 0L));
        return dto;
    }

    /**
     * Tags are best effort: if loading fails, the error is logged and every DTO gets an empty tag
     * list, so the endpoint still responds successfully.
     */
    private void fillTags(List<AgentDisplayInfoDTO> agents) {
        if (agents == null || agents.isEmpty()) {
            return;
        }
        try {
            // Blank ids are not sent to the tag service.
            List<String> agentIds = agents.stream()
                    .map(AgentDisplayInfoDTO::getId)
                    .filter(id -> !StringUtils.isBlank(id))
                    .collect(Collectors.toList());
            Map<String, List<AgentTagBean>> tagsByAgentId = agentTagService.getAgentTagBeansByAgentIds(agentIds);
            // Each DTO's tags are replaced, and an agent missing from the result map receives an
            // empty list through toAgentTagDTOs.
            agents.forEach(agent -> agent.setTags(toAgentTagDTOs(tagsByAgentId.get(agent.getId()))));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Enrich workspace agent tags failed", e);
            agents.forEach(agent -> agent.setTags(Collections.emptyList()));
        }
    }

    /**
     * A null list means the agent has no tags and maps to an immutable empty list.
     */
    private List<AgentTagDTO> toAgentTagDTOs(List<AgentTagBean> tags) {
        if (tags == null) {
            return Collections.emptyList();
        }
        return tags.stream()
                .map(AgentTagDTO::fromBean)
                .collect(Collectors.toList());
    }

    /**
     * Without a user id the favorite field is left untouched; otherwise one set lookup serves the
     * whole list, and each DTO is marked by membership.
     */
    private void fillFavoriteStatus(List<AgentDisplayInfoDTO> agents, UserAuthority userAuthority) {
        if (agents.isEmpty() || userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            return;
        }
        Set<String> favoriteAgentIds = agentFavoriteService.listFavoriteAgentIdSet(userAuthority.getUserId());
        agents.forEach(agent -> agent.setFavorite(favoriteAgentIds.contains(agent.getId())));
    }

    /**
     * Returns the non-blank agent id; a null body or blank id throws IllegalArgumentException,
     * which aiExceptionHandler receives.
     */
    private String requireFavoriteAgentId(AgentFavoriteUpdateRequest favoriteRequest) {
        if (favoriteRequest == null || StringUtils.isBlank(favoriteRequest.getAgentId())) {
            throw new IllegalArgumentException("agentId cannot be empty");
        }
        return favoriteRequest.getAgentId();
    }

    /**
     * A null result and an agent not published to the workspace are rejected with the same
     * message.
     */
    private void requireWorkspacePublishedAgent(AgentBean agent) {
        if (agent == null || !agent.isPublishToWorkspace()) {
            throw new IllegalArgumentException("Agent is not published to workspace");
        }
    }

}

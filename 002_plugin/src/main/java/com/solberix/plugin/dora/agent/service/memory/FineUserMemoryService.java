/*
 * Implements user memory operations for published agents: it checks the caller and the arguments,
 * forwards each request to the agent-core bridge, and maps the bridge's result into DTOs. Most
 * operations come in two forms. The self form targets the caller's own user id. The Admin form
 * first requires super-administrator capability and then takes an explicit target user id. Both
 * forms funnel into one private method. Every agent-scoped operation resolves the agent through
 * the auth service with the caller's authority before calling the bridge. clearAllAgentMemories is
 * the only bridge call made without that agent check.
 */
package com.solberix.plugin.dora.agent.service.memory;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.config.DoraBetaFeatureConfig;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemory;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemoryClearResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemoryFact;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemoryFactRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemorySummariesRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeUserMemorySummarySection;
import com.solberix.plugin.dora.agent.service.dto.memory.UserMemoryClearDTO;
import com.solberix.plugin.dora.agent.service.dto.memory.UserMemoryDTO;
import com.solberix.plugin.dora.agent.service.dto.memory.UserMemoryFactDTO;
import com.solberix.plugin.dora.auth.service.DoraAuthConfigService;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AutoBind
public class FineUserMemoryService implements UserMemoryService {

    /**
     * The three collaborators are looked up once, when the instance is constructed, and reused by
     * every call. authConfigService serves only the admin check, and agentAuthService only agent
     * resolution.
     */
    private final AgentAuthService agentAuthService = ConversationContext.getBean(AgentAuthService.class);
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
    private final DoraAuthConfigService authConfigService = ConversationContext.getBean(DoraAuthConfigService.class);


    @Override
    public UserMemoryDTO getAgentMemory(UserAuthority userAuthority, String agentId) {
        // Uses the caller's own user id as the target. A null authority or a blank user id fails
        // with IllegalArgumentException before the agent is looked up.
        return getAgentMemory(userAuthority, getCurrentUserId(userAuthority), agentId);
    }

    @Override
    public UserMemoryDTO getAdminAgentMemory(UserAuthority userAuthority, String targetUserId, String agentId) {
        // The admin check runs before the target id check, so a non-administrator gets
        // SecurityException even when targetUserId is blank. Agent access is still checked against
        // the admin's own authority, not the target user's.
        validateAdmin(userAuthority);
        return getAgentMemory(userAuthority, validateTargetUserId(targetUserId), agentId);
    }

    @Override
    public void setMemoryManagementEnabled(UserAuthority userAuthority, boolean enabled) {
        validateAdmin(userAuthority);
        // Writes the setting through the DoraBetaFeatureConfig singleton. No bridge call is made
        // and no stored memory is touched.
        DoraBetaFeatureConfig.getInstance().setMemoryManagementEnabled(enabled);
    }

    @Override
    public UserMemoryDTO createFact(UserAuthority userAuthority, String agentId, String content, String category,
                                    Double confidence) {
        return createFact(userAuthority, getCurrentUserId(userAuthority), agentId, content, category, confidence);
    }

    @Override
    public UserMemoryDTO createAdminFact(UserAuthority userAuthority, String targetUserId, String agentId,
                                         String content, String category, Double confidence) {
        validateAdmin(userAuthority);
        return createFact(userAuthority, validateTargetUserId(targetUserId), agentId, content, category, confidence);
    }


    private UserMemoryDTO createFact(UserAuthority userAuthority, String targetUserId, String agentId, String content,
                                     String category, Double confidence) {
        // Content is validated before the agent is resolved, so blank content fails without
        // reaching the auth service or the bridge.
        validateFactContent(content);
        AgentBean agentBean = getAccessibleAgent(userAuthority, agentId);
        // Missing values get defaults here: a null or blank category becomes "context" and a null
        // confidence becomes 0.5. For example, content "Likes tea" with null category and
        // confidence is sent with category "context" and confidence 0.5. The LLM config is built
        // from the resolved agent.
        AgentCoreBridgeUserMemoryFactRequest request = AgentCoreBridgeUserMemoryFactRequest.builder()
                .content(content)
                .category(StringUtils.isBlank(category) ? "context" : category)
                .confidence(confidence == null ? 0.5D : confidence)
                .llmConfig(bridgeConnector.buildLlmConfigJson(agentBean))
                .build();
        // The result is the whole memory returned by the bridge, converted by toDTO, not just the
        // new fact.
        return toDTO(bridgeConnector.createUserMemoryFact(agentBean.getId(), targetUserId, request));
    }

    @Override
    public UserMemoryDTO updateFact(UserAuthority userAuthority, String agentId, String factId, String content,
                                    String category, Double confidence) {
        return updateFact(userAuthority, getCurrentUserId(userAuthority), agentId, factId, content, category, confidence);
    }

    @Override
    public UserMemoryDTO updateAdminFact(UserAuthority userAuthority, String targetUserId, String agentId,
                                         String factId, String content, String category, Double confidence) {
        validateAdmin(userAuthority);
        return updateFact(userAuthority, validateTargetUserId(targetUserId), agentId, factId, content, category, confidence);
    }

    private UserMemoryDTO updateFact(UserAuthority userAuthority, String targetUserId, String agentId, String factId,
                                     String content, String category, Double confidence) {
        // Unlike create, content is optional here. Null skips the content check, but a non-null
        // blank string such as " " is still rejected.
        validateFactId(factId);
        if (content != null) {
            validateFactContent(content);
        }
        AgentBean agentBean = getAccessibleAgent(userAuthority, agentId);
        // No defaults are applied on update: a null category or confidence is forwarded as null.
        AgentCoreBridgeUserMemoryFactRequest request = AgentCoreBridgeUserMemoryFactRequest.builder()
                .content(content)
                .category(category)
                .confidence(confidence)
                .llmConfig(bridgeConnector.buildLlmConfigJson(agentBean))
                .build();
        return toDTO(bridgeConnector.updateUserMemoryFact(agentBean.getId(), targetUserId, factId, request));
    }

    @Override
    public UserMemoryDTO updateSummaries(UserAuthority userAuthority, String agentId,
                                         Map<String, String> user, Map<String, String> history) {
        return updateSummaries(userAuthority, getCurrentUserId(userAuthority), agentId, user, history);
    }

    @Override
    public UserMemoryDTO updateAdminSummaries(UserAuthority userAuthority, String targetUserId, String agentId,
                                              Map<String, String> user, Map<String, String> history) {
        validateAdmin(userAuthority);
        return updateSummaries(userAuthority, validateTargetUserId(targetUserId), agentId, user, history);
    }

    private UserMemoryDTO updateSummaries(UserAuthority userAuthority, String targetUserId, String agentId,
                                          Map<String, String> user, Map<String, String> history) {
        // Both maps are checked before the agent is resolved. A null map passes and later becomes
        // an empty section map.
        validateSummaries(user);
        validateSummaries(history);
        AgentBean agentBean = getAccessibleAgent(userAuthority, agentId);
        // Unlike the fact requests, this request carries no LLM config.
        AgentCoreBridgeUserMemorySummariesRequest request = AgentCoreBridgeUserMemorySummariesRequest.builder()
                .user(toSummarySections(user))
                .history(toSummarySections(history))
                .build();
        return toDTO(bridgeConnector.updateUserMemorySummaries(agentBean.getId(), targetUserId, request));
    }

    @Override
    public UserMemoryDTO deleteFact(UserAuthority userAuthority, String agentId, String factId) {
        return deleteFact(userAuthority, getCurrentUserId(userAuthority), agentId, factId);
    }

    @Override
    public UserMemoryDTO deleteAdminFact(UserAuthority userAuthority, String targetUserId, String agentId, String factId) {
        validateAdmin(userAuthority);
        return deleteFact(userAuthority, validateTargetUserId(targetUserId), agentId, factId);
    }

    private UserMemoryDTO deleteFact(UserAuthority userAuthority, String targetUserId, String agentId, String factId) {
        validateFactId(factId);
        AgentBean agentBean = getAccessibleAgent(userAuthority, agentId);
        // The delete request holds only the LLM config, with no content, category or confidence.
        AgentCoreBridgeUserMemoryFactRequest request = AgentCoreBridgeUserMemoryFactRequest.builder()
                .llmConfig(bridgeConnector.buildLlmConfigJson(agentBean))
                .build();
        return toDTO(bridgeConnector.deleteUserMemoryFact(agentBean.getId(), targetUserId, factId, request));
    }

    @Override
    public UserMemoryClearDTO clearAgentMemory(UserAuthority userAuthority, String agentId) {
        return clearAgentMemory(userAuthority, getCurrentUserId(userAuthority), agentId);
    }

    @Override
    public UserMemoryClearDTO clearAdminAgentMemory(UserAuthority userAuthority, String targetUserId, String agentId) {
        validateAdmin(userAuthority);
        return clearAgentMemory(userAuthority, validateTargetUserId(targetUserId), agentId);
    }

    private UserMemoryClearDTO clearAgentMemory(UserAuthority userAuthority, String targetUserId, String agentId) {
        // No other argument is validated here; on the admin path, targetUserId has already been
        // checked.
        AgentBean agentBean = getAccessibleAgent(userAuthority, agentId);
        return toDTO(bridgeConnector.clearUserAgentMemory(agentBean.getId(), targetUserId));
    }

    @Override
    public UserMemoryClearDTO clearAllAgentMemories(UserAuthority userAuthority) {
        // Clears the caller's own user id across all agents, with no agent lookup and no admin
        // variant.
        return toDTO(bridgeConnector.clearUserAllAgentMemories(getCurrentUserId(userAuthority)));
    }

    /**
     * Rejecting a blank agentId here makes every agent-scoped operation fail the same way before
     * the auth service is consulted. The bridge then receives the returned bean's id, not the raw
     * argument.
     */
    private AgentBean getAccessibleAgent(UserAuthority userAuthority, String agentId) {
        if (StringUtils.isBlank(agentId)) {
            throw new IllegalArgumentException("agentId is required");
        }
        return agentAuthService.getAccessiblePublishedAgent(userAuthority, agentId);
    }


    private UserMemoryDTO getAgentMemory(UserAuthority userAuthority, String targetUserId, String agentId) {
        AgentBean agentBean = getAccessibleAgent(userAuthority, agentId);
        return toDTO(bridgeConnector.getUserMemory(agentBean.getId(), targetUserId));
    }

    private String getCurrentUserId(UserAuthority userAuthority) {
        // A null authority and a blank user id both produce the same IllegalArgumentException.
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            throw new IllegalArgumentException("userId is required");
        }
        return userAuthority.getUserId();
    }

    private String validateTargetUserId(String targetUserId) {
        if (StringUtils.isBlank(targetUserId)) {
            throw new IllegalArgumentException("targetUserId is required");
        }
        return targetUserId;
    }

    private void validateAdmin(UserAuthority userAuthority) {
        // Only super-administrator capability qualifies; any other capability set results in
        // SecurityException.
        if (!authConfigService.getCurrentUserCapabilities(userAuthority).isSuperAdmin()) {
            throw new SecurityException("current user is not administrator");
        }
    }

    private void validateFactId(String factId) {
        if (StringUtils.isBlank(factId)) {
            throw new IllegalArgumentException("factId is required");
        }
    }

    private void validateFactContent(String content) {
        if (StringUtils.isBlank(content)) {
            throw new IllegalArgumentException("content is required");
        }
    }

    /**
     * A summary longer than 4000 characters is rejected, while exactly 4000 passes. Null values
     * and a null map both pass, and keys are not checked here.
     */
    private void validateSummaries(Map<String, String> summaries) {
        if (summaries == null) {
            return;
        }
        for (String summary : summaries.values()) {
            if (summary != null && summary.length() > 4000) {
                throw new IllegalArgumentException("summary is too long");
            }
        }
    }

    /**
     * A LinkedHashMap keeps the caller's iteration order. Blank keys are dropped silently and null
     * values become empty summaries. For example, {"": "x", "work": null} yields only "work", with
     * summary "".
     */
    private Map<String, AgentCoreBridgeUserMemorySummarySection> toSummarySections(Map<String, String> summaries) {
        Map<String, AgentCoreBridgeUserMemorySummarySection> result = new LinkedHashMap<>();
        if (summaries == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : summaries.entrySet()) {
            if (StringUtils.isBlank(entry.getKey())) {
                continue;
            }
            result.put(entry.getKey(), AgentCoreBridgeUserMemorySummarySection.builder()
                    .summary(entry.getValue() == null ? "" : entry.getValue())
                    .build());
        }
        return result;
    }

    /**
     * A null bridge response yields a DTO built with no fields set instead of null, so callers
     * always receive an object.
     */
    private UserMemoryDTO toDTO(AgentCoreBridgeUserMemory memory) {
        if (memory == null) {
            return UserMemoryDTO.builder().build();
        }
        // user and history get new maps rather than the bridge object's own instances.
        return UserMemoryDTO.builder()
                .version(memory.getVersion())
                .lastUpdated(memory.getLastUpdated())
                .user(copyMap(memory.getUser()))
                .history(copyMap(memory.getHistory()))
                .facts(toFactDTOs(memory.getFacts()))
                .build();
    }

    private List<UserMemoryFactDTO> toFactDTOs(List<AgentCoreBridgeUserMemoryFact> facts) {
        List<UserMemoryFactDTO> result = new ArrayList<>();
        if (facts == null) {
            return result;
        }
        // Null entries are skipped, so the result can be shorter than the input list. A null
        // readonly flag maps to false.
        for (AgentCoreBridgeUserMemoryFact fact : facts) {
            if (fact == null) {
                continue;
            }
            result.add(UserMemoryFactDTO.builder()
                    .id(fact.getId())
                    .content(fact.getContent())
                    .category(fact.getCategory())
                    .confidence(fact.getConfidence())
                    .createdAt(fact.getCreatedAt())
                    .source(fact.getSource())
                    .sourceError(fact.getSourceError())
                    .readonly(Boolean.TRUE.equals(fact.getReadonly()))
                    .build());
        }
        return result;
    }

    private Map<String, Object> copyMap(Map<String, Object> map) {
        // A null map becomes an empty LinkedHashMap. Otherwise the entries are copied in iteration
        // order, and the values themselves are not cloned.
        return map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
    }

    private UserMemoryClearDTO toDTO(AgentCoreBridgeUserMemoryClearResult result) {
        // As with the memory mapping, a null result becomes an empty DTO rather than null.
        if (result == null) {
            return UserMemoryClearDTO.builder().build();
        }
        return UserMemoryClearDTO.builder()
                .clearedAgentCount(result.getClearedAgentCount())
                .clearedFactCount(result.getClearedFactCount())
                .lastUpdated(result.getLastUpdated())
                .build();
    }
}

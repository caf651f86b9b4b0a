/*
 * Turns an incoming IM request (channel type, bot id, external identity) into the context needed
 * to run a Dora agent. getRunContext validates and trims the three inputs, then maps the bot to an
 * agent id through its binding and the external user to a Dora user name through the match
 * service. It then loads the published agent, resolves the user's authority, and reuses or creates
 * the stored session id that serves as the thread id. Finally it resolves the user's locale and
 * hands the pieces to FineImAgentRunContextAssembler, which builds the context, agent config and
 * MCP headers. Each lookup that fails ends the call with its own IM exception, so no session is
 * created for an unbound bot, an unmatched user or an unpublished agent.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.knowledge.bridge.KnowledgeBridgePayloadAssembler;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.mcp.MCPConfigService;
import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;
import com.solberix.plugin.dora.im.entity.ImSessionMappingEntity;
import com.solberix.plugin.dora.im.exception.ImAgentUnavailableException;
import com.solberix.plugin.dora.im.exception.ImBotNotBoundException;
import com.solberix.plugin.dora.im.exception.ImUserNotMatchedException;
import com.solberix.plugin.dora.im.exception.ImValidationException;
import com.solberix.plugin.dora.im.repository.ImBotBindingRepo;
import com.solberix.plugin.dora.im.repository.ImSessionMappingRepo;
import com.solberix.plugin.dora.im.service.ImAgentRunContextService;
import com.solberix.plugin.dora.im.service.ImUserMatchService;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImAgentRunContextDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMatchResultDTO;
import com.solberix.plugin.dora.im.service.support.FineImAgentRunContextAssembler;
import com.solberix.plugin.dora.im.service.support.FineImDoraSessionSyncHelper;
import com.solberix.plugin.dora.im.service.support.ImUserAuthorityResolver;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Locale;
import java.util.UUID;

@AutoBind
public class FineImAgentRunContextService implements ImAgentRunContextService {

    private final ImBotBindingRepo botBindingRepo;
    private final ImSessionMappingRepo sessionMappingRepo;
    private final ImUserMatchService userMatchService;
    private final AgentService agentService;
    private final ImUserAuthorityResolver userAuthorityResolver;
    private final UserLanguageConfigService languageConfigService;
    /**
     * Built in the constructor from the LLM, MCP and knowledge bridge services rather than
     * injected, which is why those three services are not kept as fields.
     */
    private final FineImAgentRunContextAssembler assembler;

    /**
     * Pulls every dependency, including the knowledge bridge payload assembler, from
     * ConversationContext.
     */
    public FineImAgentRunContextService() {
        this(
                ConversationContext.getBean(ImBotBindingRepo.class),
                ConversationContext.getBean(ImSessionMappingRepo.class),
                ConversationContext.getBean(ImUserMatchService.class),
                ConversationContext.getBean(AgentService.class),
                ConversationContext.getBean(ImUserAuthorityResolver.class),
                ConversationContext.getBean(UserLanguageConfigService.class),
                ConversationContext.getBean(LLMConfigService.class),
                ConversationContext.getBean(MCPConfigService.class),
                ConversationContext.getBean(KnowledgeBridgePayloadAssembler.class)
        );
    }

    public FineImAgentRunContextService(ImBotBindingRepo botBindingRepo,
                                        ImSessionMappingRepo sessionMappingRepo,
                                        ImUserMatchService userMatchService,
                                        AgentService agentService,
                                        ImUserAuthorityResolver userAuthorityResolver,
                                        UserLanguageConfigService languageConfigService,
                                        LLMConfigService llmConfigService,
                                        MCPConfigService mcpConfigService) {
        // Same as the full constructor but without a knowledge bridge payload assembler; null is
        // passed in its place.
        this(botBindingRepo, sessionMappingRepo, userMatchService, agentService, userAuthorityResolver,
                languageConfigService, llmConfigService, mcpConfigService, null);
    }

    public FineImAgentRunContextService(ImBotBindingRepo botBindingRepo,
                                        ImSessionMappingRepo sessionMappingRepo,
                                        ImUserMatchService userMatchService,
                                        AgentService agentService,
                                        ImUserAuthorityResolver userAuthorityResolver,
                                        UserLanguageConfigService languageConfigService,
                                        LLMConfigService llmConfigService,
                                        MCPConfigService mcpConfigService,
                                        KnowledgeBridgePayloadAssembler knowledgeBridgePayloadAssembler) {
        this.botBindingRepo = botBindingRepo;
        this.sessionMappingRepo = sessionMappingRepo;
        this.userMatchService = userMatchService;
        this.agentService = agentService;
        this.userAuthorityResolver = userAuthorityResolver;
        this.languageConfigService = languageConfigService;
        this.assembler = new FineImAgentRunContextAssembler(llmConfigService, mcpConfigService, knowledgeBridgePayloadAssembler);
    }

    @Override
    public ImAgentRunContextDTO getRunContext(String channelType, String botId, String externalIdentity) {
        // Stores the enum constant's name rather than the raw input, so the binding and session
        // lookups below key on the canonical channel name.
        String resolvedChannelType = ImChannelType.fromValue(requireText(channelType)).name();
        String resolvedBotId = requireText(botId);
        String resolvedExternalIdentity = requireText(externalIdentity);

        // The bot binding is checked before user matching, so a request to an unbound bot fails
        // with ImBotNotBoundException even when the user is also unknown.
        String agentId = resolveAgentId(resolvedChannelType, resolvedBotId);
        String doraUserName = resolveDoraUserName(resolvedChannelType, resolvedExternalIdentity);

        // Only a published agent qualifies; a missing or unpublished one yields
        // ImAgentUnavailableException before any session is touched.
        AgentBean agentBean = agentService.getPublishedAgentById(agentId);
        if (agentBean == null) {
            throw new ImAgentUnavailableException();
        }

        // Must come before session resolution, because creating a new session passes this
        // authority to the Dora session sync.
        UserAuthority userAuthority = requireResolvedUserAuthority(doraUserName, resolvedExternalIdentity);

        String threadId = resolveOrCreateSessionId(resolvedChannelType, doraUserName, agentId, userAuthority);

        Locale locale = languageConfigService.resolveLocale(userAuthority, null);

        // requireResolvedUserAuthority has already guaranteed a non-blank user id, so from here
        // this always returns the authority's trimmed user id.
        String userId = resolveUserId(userAuthority, doraUserName, resolvedExternalIdentity);
        String userName = resolveFineUserName(userAuthority);

        // The same userId feeds both the context and the MCP headers, and the agent id from the
        // bot binding keys the MCP headers.
        return ImAgentRunContextDTO.builder()
                .threadId(threadId)
                .context(assembler.buildContext(agentBean, userId, userName, locale, resolvedChannelType))
                .agentConfig(assembler.buildAgentConfig(agentBean, userAuthority))
                .mcpHeaders(assembler.buildMcpHeaders(userId, agentId))
                .build();
    }

    /**
     * Logs the Dora user name and external identity before throwing, since the exception itself
     * carries neither.
     */
    private UserAuthority requireResolvedUserAuthority(String doraUserName, String externalIdentity) {
        UserAuthority userAuthority = userAuthorityResolver.resolve(doraUserName, externalIdentity);
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            FineLoggerFactory.getLogger().error(
                    "Resolve IM user authority failed, doraUserName={}, externalIdentity={}",
                    doraUserName,
                    externalIdentity
            );
            throw new ImUserNotMatchedException();
        }
        return userAuthority;
    }

    private String resolveAgentId(String channelType, String botId) {
        ImBotBindingEntity bindingEntity = botBindingRepo.findByBotId(channelType, botId);
        // A binding whose agent id is blank counts as no binding at all.
        if (bindingEntity == null || StringUtils.isBlank(bindingEntity.getAgentId())) {
            throw new ImBotNotBoundException();
        }
        return bindingEntity.getAgentId().trim();
    }

    private String resolveDoraUserName(String channelType, String externalIdentity) {
        ImUserMatchResultDTO matchResult = userMatchService.matchExternalUser(channelType, externalIdentity);
        // Fails on a null result, an unmatched result or a matched result with a blank Dora user
        // name; the comparison with false is the same as isBlank.
        if (matchResult == null || !matchResult.isMatched() || StringUtils.isNotBlank(matchResult.getDoraUserName()) == false) {
            throw new ImUserNotMatchedException();
        }
        return matchResult.getDoraUserName().trim();
    }

    /**
     * Reuses the session already mapped to this user, agent and channel, otherwise creates and stores a new one
     * and makes sure the matching Dora session exists.
     */
    private String resolveOrCreateSessionId(String channelType, String doraUserName, String agentId, UserAuthority userAuthority) {
        ImSessionMappingEntity mappingEntity = sessionMappingRepo.findByDoraUserNameAndAgentIdAndChannelType(
                doraUserName,
                agentId,
                channelType
        );
        // A mapping with a blank session id is treated as absent and a fresh session is created
        // for it.
        if (mappingEntity != null && StringUtils.isNotBlank(mappingEntity.getSessionId())) {
            return mappingEntity.getSessionId().trim();
        }

        String sessionId = buildSessionId();
        ImSessionMappingEntity createdMapping = new ImSessionMappingEntity();
        createdMapping.setDoraUserName(doraUserName);
        createdMapping.setAgentId(agentId);
        createdMapping.setChannelType(channelType);
        createdMapping.setSessionId(sessionId);
        // A new mapping starts with identical created and updated timestamps.
        long now = System.currentTimeMillis();
        createdMapping.setCreatedAt(now);
        createdMapping.setUpdatedAt(now);
        // The mapping is saved before the Dora session is ensured; once saved, later calls for the
        // same user, agent and channel return at the early exit above and do not reach
        // ensureDoraSession again.
        sessionMappingRepo.save(createdMapping);
        FineImDoraSessionSyncHelper.ensureDoraSession(sessionId, userAuthority, agentId, null);
        return sessionId;
    }

    /**
     * A random UUID in its standard 36-character hyphenated form, so ids do not depend on user,
     * agent or channel.
     */
    private String buildSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Falls back from the authority's user id to the Dora user name and then to the external
     * identity, trimming whichever is used.
     */
    private String resolveUserId(UserAuthority userAuthority, String doraUserName, String externalIdentity) {
        if (userAuthority != null && StringUtils.isNotBlank(userAuthority.getUserId())) {
            return userAuthority.getUserId().trim();
        }
        if (StringUtils.isNotBlank(doraUserName)) {
            return doraUserName.trim();
        }
        return externalIdentity.trim();
    }

    /**
     * Returns null instead of a blank name, so the assembler receives either a trimmed name or
     * nothing.
     */
    private String resolveFineUserName(UserAuthority userAuthority) {
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserName())) {
            return null;
        }
        return userAuthority.getUserName().trim();
    }

    /**
     * Rejects null or blank input with ImValidationException and returns the trimmed value, e.g. "
     * bot1 " becomes "bot1".
     */
    private String requireText(String value) {
        if (StringUtils.isBlank(value)) {
            throw new ImValidationException();
        }
        return value.trim();
    }

}

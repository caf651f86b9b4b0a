/*
 * Builds the context an IM message needs to run a published agent. It maps the bot to its bound
 * agent and the external sender to a Dora user and user authority, then checks agent access. It
 * then finds or creates the session thread for that user, agent and channel. Each failed step
 * throws its own Im*Exception type. The assembler built in the constructor turns the resolved
 * agent, user id, user name and locale into the context, agent config and MCP headers of the
 * result.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.knowledge.bridge.KnowledgeBridgePayloadAssembler;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.mcp.MCPConfigService;
import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;
import com.solberix.plugin.dora.im.entity.ImSessionMappingEntity;
import com.solberix.plugin.dora.im.exception.ImAgentUnavailableException;
import com.solberix.plugin.dora.im.exception.ImBotNotBoundException;
import com.solberix.plugin.dora.im.exception.ImNoPermissionException;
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

/**
 * SolbeRix IM Agent 运行上下文服务实现。
 */
@AutoBind
public class FineImAgentRunContextService implements ImAgentRunContextService {
    private final ImBotBindingRepo botBindingRepo;
    private final ImSessionMappingRepo sessionMappingRepo;
    private final ImUserMatchService userMatchService;
    private final AgentService agentService;
    private final AgentAuthService agentAuthService;
    private final ImUserAuthorityResolver userAuthorityResolver;
    private final UserLanguageConfigService languageConfigService;
    private final FineImAgentRunContextAssembler assembler;

    /**
     * Looks up every dependency from ConversationContext and delegates to the other constructor,
     * which also accepts them directly.
     */
    public FineImAgentRunContextService() {
        this(
            ConversationContext.getBean(ImBotBindingRepo.class),
            ConversationContext.getBean(ImSessionMappingRepo.class),
            ConversationContext.getBean(ImUserMatchService.class),
            ConversationContext.getBean(AgentService.class),
            ConversationContext.getBean(AgentAuthService.class),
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
                                        AgentAuthService agentAuthService,
                                        ImUserAuthorityResolver userAuthorityResolver,
                                        UserLanguageConfigService languageConfigService,
                                        LLMConfigService llmConfigService,
                                        MCPConfigService mcpConfigService,
                                        KnowledgeBridgePayloadAssembler knowledgeBridgePayloadAssembler) {
        this.botBindingRepo = botBindingRepo;
        this.sessionMappingRepo = sessionMappingRepo;
        this.userMatchService = userMatchService;
        this.agentService = agentService;
        this.agentAuthService = agentAuthService;
        this.userAuthorityResolver = userAuthorityResolver;
        this.languageConfigService = languageConfigService;
        // LLM, MCP and knowledge bridge services are not kept as fields; this class uses them only
        // through the assembler it builds here.
        this.assembler = new FineImAgentRunContextAssembler(
            llmConfigService,
            mcpConfigService,
            knowledgeBridgePayloadAssembler
        );
    }

    @Override
    public ImAgentRunContextDTO getRunContext(String channelType, String botId, String externalIdentity) {
        // requireText trims the value and rejects blanks with ImValidationException. The channel
        // type is then replaced by the ImChannelType constant name, so every later lookup uses
        // that one canonical form.
        String normalizedChannelType = ImChannelType.fromValue(requireText(channelType)).name();
        String normalizedBotId = requireText(botId);
        String normalizedExternalIdentity = requireText(externalIdentity);
        // Steps run in a fixed order: bot binding, user match, published agent, authority, access
        // check. The first failure wins, so an unbound bot reports ImBotNotBoundException even
        // when the sender is also unmatched.
        String agentId = resolveAgentId(normalizedChannelType, normalizedBotId);
        String doraUserName = resolveDoraUserName(normalizedChannelType, normalizedExternalIdentity);
        // Only the published agent is looked up, and a null result becomes
        // ImAgentUnavailableException.
        AgentBean agentBean = agentService.getPublishedAgentById(agentId);
        if (agentBean == null) {
            throw new ImAgentUnavailableException();
        }
        UserAuthority userAuthority = requireResolvedUserAuthority(doraUserName, normalizedExternalIdentity);
        checkAgentAccessible(userAuthority, agentId, normalizedChannelType, normalizedBotId);
        // The session is resolved only after the access check passes, so a rejected user never
        // gets a new mapping row or Dora session.
        String threadId = resolveOrCreateSessionId(normalizedChannelType, doraUserName, agentId, userAuthority);
        Locale locale = languageConfigService.resolveLocale(userAuthority, null);
        // requireResolvedUserAuthority has already required a non-blank user id, so the id used
        // here is the authority's trimmed user id.
        String userId = resolveUserId(userAuthority, doraUserName, normalizedExternalIdentity);
        String fineUserName = resolveFineUserName(userAuthority);
        return ImAgentRunContextDTO.builder()
            .threadId(threadId)
            .context(assembler.buildContext(agentBean, userId, fineUserName, locale, normalizedChannelType))
            .agentConfig(assembler.buildAgentConfig(agentBean, userAuthority))
            .mcpHeaders(assembler.buildMcpHeaders(userId, agentId))
            .build();
    }

    private void checkAgentAccessible(UserAuthority userAuthority, String agentId, String channelType, String botId) {
        // IM 只负责 channel 用户到 Dora 用户的映射，真正的 Agent 权限仍由 SolbeRix 内部统一校验。
        if (agentAuthService.userAgentAccessible(userAuthority, agentId)) {
            return;
        }
        FineLoggerFactory.getLogger().info(
            "Reject IM agent run context because user has no agent access, channelType={}, botId={}, agentId={}",
            channelType, botId, agentId
        );
        throw new ImNoPermissionException();
    }

    private UserAuthority requireResolvedUserAuthority(String doraUserName, String externalIdentity) {
        // The resolver gets both the Dora user name and the external identity. A null authority,
        // or one without a user id, is reported as ImUserNotMatchedException, the same as a failed
        // match.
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
        // A missing binding row and a blank agentId both mean the bot is not bound. The agent id
        // is trimmed before it is used for any lookup.
        ImBotBindingEntity entity = botBindingRepo.findByBotId(channelType, botId);
        if (entity == null || StringUtils.isBlank(entity.getAgentId())) {
            throw new ImBotNotBoundException();
        }
        return entity.getAgentId().trim();
    }

    private String resolveDoraUserName(String channelType, String externalIdentity) {
        ImUserMatchResultDTO matchResult = userMatchService.matchExternalUser(channelType, externalIdentity);
        // Three cases reject the match: a null result, matched set to false, or a blank user name.
        // A result flagged matched with name "  " still throws.
        if (matchResult == null || !matchResult.isMatched() || StringUtils.isNotBlank(matchResult.getDoraUserName()) == false) {
            throw new ImUserNotMatchedException();
        }
        return matchResult.getDoraUserName().trim();
    }

    private String resolveOrCreateSessionId(String channelType, String doraUserName, String agentId, UserAuthority userAuthority) {
        // An existing mapping is reused only when its session id is non-blank. Otherwise a new id
        // is generated and a mapping carrying it is saved.
        ImSessionMappingEntity entity = sessionMappingRepo.findByDoraUserNameAndAgentIdAndChannelType(doraUserName, agentId, channelType);
        if (entity != null && StringUtils.isNotBlank(entity.getSessionId())) {
            return entity.getSessionId().trim();
        }
        // The new session id is a random UUID string, and createdAt and updatedAt share the same
        // timestamp.
        String sessionId = buildSessionId();
        ImSessionMappingEntity mappingEntity = new ImSessionMappingEntity();
        mappingEntity.setDoraUserName(doraUserName);
        mappingEntity.setAgentId(agentId);
        mappingEntity.setChannelType(channelType);
        mappingEntity.setSessionId(sessionId);
        long now = System.currentTimeMillis();
        mappingEntity.setCreatedAt(now);
        mappingEntity.setUpdatedAt(now);
        // The mapping is saved first, then the Dora-side session is ensured under the same id. The
        // returned thread id therefore names both the mapping and the Dora session.
        sessionMappingRepo.save(mappingEntity);
        FineImDoraSessionSyncHelper.ensureDoraSession(sessionId, userAuthority, agentId, null);
        return sessionId;
    }

    private String buildSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Falls back in order: authority user id, then Dora user name, then external identity, each
     * trimmed. Only the first non-blank value is used.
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

    private String resolveFineUserName(UserAuthority userAuthority) {
        // Returns the trimmed user name, or null when the authority is null or its name is blank.
        // That null is passed to buildContext as is.
        if (userAuthority != null && StringUtils.isBlank(userAuthority.getUserName()) == false) {
            return userAuthority.getUserName().trim();
        }
        return null;
    }

    private String requireText(String value) {
        // Rejects null, empty and whitespace-only values and returns the rest trimmed, so " bot1 "
        // becomes "bot1".
        if (StringUtils.isBlank(value)) {
            throw new ImValidationException();
        }
        return value.trim();
    }
}

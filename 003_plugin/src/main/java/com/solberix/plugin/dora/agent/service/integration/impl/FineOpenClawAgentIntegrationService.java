/*
 * Connects an external chat channel to the internal agent platform by checking and trimming
 * incoming requests and forwarding them to internal services. Each external conversation is
 * identified by four values: external user id, channel type, external session key and published
 * agent id. The session mapping service turns these into an internal session id, which chat,
 * interrupt, session listing and history all depend on. The same class also lets the external side
 * list, create, edit and publish agents, list skills and list LLM configs. Edits always keep the
 * stored agent's identity and publish state. Bad input is rejected with IllegalArgumentException,
 * and unmet publish preconditions with IllegalStateException.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.AgentQuestionCategoryConfig;
import com.solberix.plugin.dora.agent.bean.AgentSessionExperienceConfig;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.enums.AgentType;
import com.solberix.plugin.dora.agent.bean.enums.SkillConfigStatusType;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.skill.SkillRegistry;
import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.chat.AgentChatService;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.agent.service.dto.AgentConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.LLMConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionHistoryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.AgentChatDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentInterruptRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentSummaryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentUpsertRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAvailableSkillDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawChatRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawEditableAgentDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawHistoryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawLlmConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawPublishAgentRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawPublishAgentResultDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawRequestContextDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSessionHistoryRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSessionItemDTO;
import com.solberix.plugin.dora.agent.service.integration.OpenClawAgentIntegrationService;
import com.solberix.plugin.dora.agent.service.integration.OpenClawSessionMappingService;
import com.solberix.plugin.dora.agent.service.integration.assembler.OpenClawAgentViewAssembler;
import com.solberix.plugin.dora.agent.service.integration.assembler.OpenClawHistoryViewAssembler;
import com.solberix.plugin.dora.agent.service.integration.mapper.OpenClawAgentCommandMapper;
import com.solberix.plugin.dora.agent.service.integration.resolver.OpenClawSkillMetadataResolver;
import com.solberix.plugin.dora.agent.service.knowledge.hub.KnowledgeHubService;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.agent.service.skill.AvailableSkillService;
import com.solberix.plugin.dora.agent.service.skill.SkillService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Registered through AutoBind. The public no-arg constructor pulls every dependency from
 * ConversationContext, so it can be built without arguments.
 */
@AutoBind
public class FineOpenClawAgentIntegrationService implements OpenClawAgentIntegrationService {

    /**
     * Services kept for use at request time. The datasource, data center and knowledge hub
     * services are not stored here; the constructor only passes them into the skill metadata
     * resolver.
     */
    private final AgentService agentService;
    private final AgentChatService agentChatService;
    private final DoraSessionService doraSessionService;
    private final SkillService skillService;
    private final LLMConfigService llmConfigService;
    private final OpenClawSessionMappingService sessionMappingService;
    private final AvailableSkillService availableSkillService;
    /**
     * These helpers are created in the constructor from the injected services rather than fetched
     * from the context, so they always share the same service instances as this class.
     */
    private final OpenClawAgentCommandMapper commandMapper;
    private final OpenClawAgentViewAssembler viewAssembler;
    private final OpenClawHistoryViewAssembler historyViewAssembler;

    /**
     * Looks up each collaborator by type in ConversationContext and hands the results to the
     * package-private constructor, which does all the wiring.
     */
    public FineOpenClawAgentIntegrationService() {
        this(ConversationContext.getBean(AgentService.class),
                ConversationContext.getBean(AgentChatService.class),
                ConversationContext.getBean(DoraSessionService.class),
                ConversationContext.getBean(SkillService.class),
                ConversationContext.getBean(LLMConfigService.class),
                ConversationContext.getBean(DatasourceService.class),
                ConversationContext.getBean(DataCenterService.class),
                ConversationContext.getBean(KnowledgeHubService.class),
                ConversationContext.getBean(OpenClawSessionMappingService.class),
                ConversationContext.getBean(AvailableSkillService.class),
                ConversationContext.getBean(SkillRegistry.class));
    }

    /**
     * Takes every collaborator explicitly, so the class can be assembled with any set of service
     * instances. Three of the services are only used to build the skill metadata resolver.
     */
    FineOpenClawAgentIntegrationService(AgentService agentService,
                                        AgentChatService agentChatService,
                                        DoraSessionService doraSessionService,
                                        SkillService skillService,
                                        LLMConfigService llmConfigService,
                                        DatasourceService datasourceService,
                                        DataCenterService dataCenterService,
                                        KnowledgeHubService knowledgeHubService,
                                        OpenClawSessionMappingService sessionMappingService,
                                        AvailableSkillService availableSkillService,
                                        SkillRegistry skillRegistry) {
        this.agentService = agentService;
        this.agentChatService = agentChatService;
        this.doraSessionService = doraSessionService;
        this.skillService = skillService;
        this.llmConfigService = llmConfigService;
        this.sessionMappingService = sessionMappingService;
        this.availableSkillService = availableSkillService;
        // The resolver needs the skill, datasource, data center and knowledge hub services. Only
        // the view assembler uses it, so it stays a local variable instead of a field.
        OpenClawSkillMetadataResolver skillMetadataResolver = new OpenClawSkillMetadataResolver(
                skillService,
                datasourceService,
                dataCenterService,
                knowledgeHubService
        );
        // The command mapper gets the LLM config service because turning an external agent config
        // into an internal one goes through LLM configuration.
        this.commandMapper = new OpenClawAgentCommandMapper(llmConfigService);
        this.viewAssembler = new OpenClawAgentViewAssembler(skillService, skillMetadataResolver);
        this.historyViewAssembler = new OpenClawHistoryViewAssembler();
    }

    /**
     * Streams a chat turn to the external caller. All validation, trimming and session mapping
     * happen before anything is written to the emitter, so a bad request fails with an exception
     * rather than with a partial stream.
     */
    @Override
    public void chatSse(OpenClawChatRequestDTO request, SseEmitter sseEmitter) {
        // Trims the request in place and resolves or creates the internal session. The logged
        // values below are therefore the trimmed ones.
        PreparedChatExecution preparedExecution = prepareChatExecution(request);
        FineLoggerFactory.getLogger().info(
                "OpenClaw external sse chat started, agentId={}, externalSessionKey={}, traceId={}",
                preparedExecution.getRequest().getPublishedAgentId(),
                preparedExecution.getRequest().getExternalSessionKey(),
                preparedExecution.getRequest().getRequestContext().getTraceId());
        // Hands the built chat DTO and the emitter to the internal chat service, which produces
        // the streamed reply.
        agentChatService.chat(preparedExecution.getChatDTO(), sseEmitter);
    }

    /**
     * Stops a running chat turn. Unlike chat, this only looks up an existing session mapping and
     * never creates one, so interrupting a conversation that never chatted fails.
     */
    @Override
    public void interrupt(OpenClawAgentInterruptRequestDTO request) {
        OpenClawAgentInterruptRequestDTO normalizedRequest = normalizeInterruptRequest(request);
        // Uses the same four-part key that chat used to create the mapping. The session key and
        // agent id were trimmed just above, so they match the values stored by chat.
        String doraSessionId = sessionMappingService.getDoraSessionId(
                normalizedRequest.getRequestContext().getExternalUserId(),
                normalizedRequest.getRequestContext().getChannelType(),
                normalizedRequest.getExternalSessionKey(),
                normalizedRequest.getPublishedAgentId());
        // A blank result means no chat was ever started for this external key under this user,
        // channel and agent.
        if (StringUtils.isBlank(doraSessionId)) {
            throw new IllegalArgumentException("OpenClaw session mapping not found");
        }
        FineLoggerFactory.getLogger().info(
                "OpenClaw external chat interrupt requested, agentId={}, externalSessionKey={}, doraSessionId={}, queryId={}, traceId={}",
                normalizedRequest.getPublishedAgentId(),
                normalizedRequest.getExternalSessionKey(),
                doraSessionId,
                normalizedRequest.getQueryId(),
                normalizedRequest.getRequestContext().getTraceId());
        // Aborts using the internal session id and the caller's query id. The query id must be the
        // one sent with the chat turn to be stopped.
        agentChatService.abort(doraSessionId, normalizedRequest.getQueryId(), null,
                normalizedRequest.getRequestContext().getUserAuthority());
    }

    /**
     * Returns one summary for each agent returned by getAllAgents, in the same order.
     */
    @Override
    public List<OpenClawAgentSummaryDTO> listAgents() {
        return agentService.getAllAgents().stream()
                .map(viewAssembler::toAgentSummaryDTO)
                .collect(Collectors.toList());
    }

    /**
     * Fails with IllegalArgumentException when the id does not resolve to a published agent. The
     * id is passed through without trimming.
     */
    @Override
    public OpenClawAgentDetailDTO getPublishedAgent(String publishedAgentId) {
        return viewAssembler.toAgentDetailDTO(validatePublishedAgent(publishedAgentId));
    }

    /**
     * Loads the agent by its trimmed id, whether published or not, and returns it in the editable
     * shape used by createAgentDraft and saveEditableAgent.
     */
    @Override
    public OpenClawEditableAgentDTO getEditableAgent(String agentId) {
        AgentBean agentBean = getExistingAgent(agentId);
        return viewAssembler.toEditableAgentDTO(agentBean);
    }

    /**
     * Creates a new agent from an external config in four steps. It validates the input, asks the
     * agent service for a fresh draft, merges the caller's config onto that draft, then saves and
     * re-reads it.
     */
    @Override
    public OpenClawEditableAgentDTO createAgentDraft(OpenClawAgentUpsertRequestDTO agentConfig,
                                                     OpenClawRequestContextDTO requestContext) {
        if (agentConfig == null) {
            throw new IllegalArgumentException("agentConfig cannot be null");
        }
        validateRequestContext(requestContext);
        if (StringUtils.isBlank(agentConfig.getName())) {
            throw new IllegalArgumentException("name is required");
        }
        if (StringUtils.isBlank(agentConfig.getDescription())) {
            throw new IllegalArgumentException("description is required");
        }
        // The confirmation flag comes from the external side. Without it nothing is created, even
        // when every other field is valid.
        if (!requestContext.isUserConfirmed()) {
            throw new IllegalArgumentException("user confirmation is required before creating agent");
        }

        // The external config is mapped to the internal form before the agent type is chosen. The
        // type therefore comes from the mapped config, not from the raw request.
        AgentConfigDTO internalConfig = commandMapper.toInternalAgentConfig(agentConfig);
        // A config with no agent type becomes WRAPPED. That type in turn switches on the LLM id
        // check below and the WRAPPED-only publish checks.
        AgentType agentType = internalConfig.getAgentType() == null
                ? AgentType.WRAPPED
                : internalConfig.getAgentType();
        // The agent service builds the draft for this type, user and locale. The draft supplies
        // the id, creator and other fields that the caller cannot set.
        AgentBean draft = agentService.createAgent(agentType, requestContext.getUserAuthority(), requestContext.getLocale());
        // Combines the caller's mapped config with the new draft and its type to get the
        // configuration that is saved.
        AgentConfigDTO draftConfig = commandMapper.buildDraftConfig(internalConfig, draft, agentType);
        AgentBean bean = draftConfig.toBean();
        // Copies identity, creator, type, status and publish flags from the draft. The saved bean
        // therefore keeps the draft's generated id even if the mapped config carried another.
        fillImmutableFields(draft, bean);
        // Must run after fillImmutableFields, because it reads the agent type that step sets.
        // Non-WRAPPED agents skip the LLM lookup entirely.
        normalizeAndValidateLlmId(bean);
        agentService.saveAgent(bean);
        FineLoggerFactory.getLogger().info("OpenClaw agent draft created, agentId={}, traceId={}",
                bean.getId(), requestContext.getTraceId());
        // Re-reads by id after saving, so the response shows what was actually stored rather than
        // the bean built here.
        return viewAssembler.toEditableAgentDTO(agentService.getAgentById(bean.getId()));
    }

    /**
     * Overwrites an existing agent with the caller's config. The caller must confirm, and the
     * agent id must be non-blank and refer to a stored agent.
     */
    @Override
    public OpenClawEditableAgentDTO saveEditableAgent(OpenClawAgentUpsertRequestDTO agentConfig,
                                                      OpenClawRequestContextDTO requestContext) {
        if (agentConfig == null) {
            throw new IllegalArgumentException("agentConfig is required");
        }
        validateRequestContext(requestContext);
        if (!requestContext.isUserConfirmed()) {
            throw new IllegalArgumentException("user confirmation is required before updating agent");
        }
        // Without an id there is no stored agent to take the unchangeable fields from, so the
        // request is rejected before any mapping is done.
        if (StringUtils.isBlank(agentConfig.getId())) {
            throw new IllegalArgumentException("agent id is required");
        }

        AgentConfigDTO internalConfig = commandMapper.toInternalAgentConfig(agentConfig);
        // Fails with IllegalArgumentException when no agent has this trimmed id, so an update can
        // never create a new agent.
        AgentBean existing = getExistingAgent(agentConfig.getId());
        // The whole stored configuration is replaced by the mapped request. Only the fields copied
        // in the next step are taken from the stored agent.
        AgentBean updated = internalConfig.toBean();
        // Takes id, creation data, type, status, publish time and publish flags from the stored
        // agent. An update can neither rename the id nor change publish state; that is done
        // through publishAgent.
        fillImmutableFields(existing, updated);
        normalizeAndValidateLlmId(updated);
        agentService.saveAgent(updated);
        FineLoggerFactory.getLogger().info("OpenClaw editable agent saved, agentId={}, traceId={}",
                updated.getId(), requestContext.getTraceId());
        return viewAssembler.toEditableAgentDTO(agentService.getAgentById(updated.getId()));
    }

    /**
     * Publishes an existing agent to the chosen channels. It validates the agent, saves the
     * channel flags, calls the publish service, then reads the agent back as published to build
     * the result.
     */
    @Override
    public OpenClawPublishAgentResultDTO publishAgent(OpenClawPublishAgentRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        validateRequestContext(request.getRequestContext());
        if (StringUtils.isBlank(request.getAgentId())) {
            throw new IllegalArgumentException("agentId is required");
        }

        // Loads the agent by trimmed id, published or not. The name "draft" only describes how it
        // is used here.
        AgentBean draft = getExistingAgent(request.getAgentId());
        // Checks run in a fixed order: content rules, then skill completion, then channel choice.
        // An agent that fails several checks reports only the first.
        validateBeforePublish(draft, request.isPublishToWorkspace(), request.isPublishToStandaloneUrl());
        draft.setPublishToWorkspace(request.isPublishToWorkspace());
        draft.setPublishToStandaloneUrl(request.isPublishToStandaloneUrl());
        // The publish call below takes only the id, so the chosen channel flags are saved first.
        agentService.saveAgent(draft);
        // Publishing happens only after the flags are saved and every check has passed.
        agentService.publishAgent(draft.getId());
        FineLoggerFactory.getLogger().info("OpenClaw agent published, agentId={}, traceId={}",
                draft.getId(), request.getRequestContext().getTraceId());
        // Reading the agent back through validatePublishedAgent throws if the agent is still not
        // found as published. The result combines its display info with the requested channel
        // flags.
        return OpenClawPublishAgentResultDTO.fromDisplayInfo(
                AgentDisplayInfoDTO.fromBean(validatePublishedAgent(draft.getId())),
                request.isPublishToWorkspace(),
                request.isPublishToStandaloneUrl());
    }

    /**
     * Null entries from the skill service are dropped. Skills are always requested with
     * Locale.CHINA, whatever locale the caller's context carries.
     */
    @Override
    public List<OpenClawAvailableSkillDTO> listSkills() {
        return availableSkillService.getAvailableSkills(Locale.CHINA).stream()
                .filter(Objects::nonNull)
                .map(OpenClawAvailableSkillDTO::fromAvailableSkill)
                .collect(Collectors.toList());
    }

    /**
     * Null configs are dropped before each one is converted, first to the internal DTO and then to
     * the external view.
     */
    @Override
    public List<OpenClawLlmConfigDTO> listLLMConfigs() {
        return llmConfigService.getAllLLMConfigs().stream()
                .filter(Objects::nonNull)
                .map(LLMConfigDTO::fromBean)
                .map(viewAssembler::toOpenClawLlmConfigDTO)
                .collect(Collectors.toList());
    }

    /**
     * Lists the external sessions a user has, optionally narrowed to one agent. Each entry takes
     * its name from the internal session when that session can still be found.
     */
    @Override
    public List<OpenClawSessionItemDTO> listSessions(String channelType, String publishedAgentId,
                                                     OpenClawRequestContextDTO requestContext) {
        // Stricter than nothing but looser than validateRequestContext: only the external user id
        // is required here. Channel type and user authority may be missing.
        if (requestContext == null || StringUtils.isBlank(requestContext.getExternalUserId())) {
            throw new IllegalArgumentException("requestContext is required");
        }
        // A blank agent id is turned into null instead of an empty string. Example: "  " becomes
        // null, while " a1 " becomes "a1".
        List<OpenClawSessionMappingEntity> mappings = sessionMappingService.listMappings(
                requestContext.getExternalUserId(),
                channelType,
                StringUtils.isBlank(publishedAgentId) ? null : publishedAgentId.trim());
        // Produces one item per mapping, in the order the mapping service returns them, and looks
        // up each internal session separately.
        return mappings.stream()
                .map(mapping -> {
                    OpenClawSessionItemDTO dto = new OpenClawSessionItemDTO();
                    dto.setId(mapping.getExternalSessionKey());
                    // The session is read with the caller's authority, so the name depends on what
                    // this user is allowed to see.
                    AgentSession session = doraSessionService.getSession(
                            mapping.getDoraSessionId(),
                            requestContext.getUserAuthority());
                    // Fall back to the external key when the internal session no longer exists
                    dto.setName(session == null ? mapping.getExternalSessionKey() : session.getName());
                    return dto;
                })
                .collect(Collectors.toList());
    }

    /**
     * Returns the internal conversation history of one external session in the external history
     * shape.
     */
    @Override
    public OpenClawHistoryDTO getSessionHistory(OpenClawSessionHistoryRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        validateRequestContext(request.getRequestContext());
        if (StringUtils.isBlank(request.getPublishedAgentId())) {
            throw new IllegalArgumentException("publishedAgentId is required");
        }
        if (StringUtils.isBlank(request.getExternalSessionKey())) {
            throw new IllegalArgumentException("externalSessionKey is required");
        }
        // Trims both keys inline so they match the trimmed values that chat stored when it created
        // the mapping.
        String doraSessionId = sessionMappingService.getDoraSessionId(
                request.getRequestContext().getExternalUserId(),
                request.getRequestContext().getChannelType(),
                request.getExternalSessionKey().trim(),
                request.getPublishedAgentId().trim());
        // A blank mapping result means this external session never chatted under this user,
        // channel and agent.
        if (StringUtils.isBlank(doraSessionId)) {
            throw new IllegalArgumentException("OpenClaw session mapping not found");
        }
        // History is read with the caller's authority and then reshaped by the history assembler.
        SessionHistoryDTO sessionHistory = doraSessionService.getSessionHistory(
                doraSessionId,
                request.getRequestContext().getUserAuthority());
        return historyViewAssembler.buildOpenClawHistory(sessionHistory);
    }

    /**
     * Checks a chat request and changes it in place: ids and message are trimmed, and a query id
     * is filled in when missing. Callers receive the same object back.
     */
    private OpenClawChatRequestDTO normalizeChatRequest(OpenClawChatRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        validateRequestContext(request.getRequestContext());
        if (StringUtils.isBlank(request.getPublishedAgentId())) {
            throw new IllegalArgumentException("publishedAgentId is required");
        }
        if (StringUtils.isBlank(request.getExternalSessionKey())) {
            throw new IllegalArgumentException("externalSessionKey is required");
        }
        if (StringUtils.isBlank(request.getUserMessage())) {
            throw new IllegalArgumentException("userMessage is required");
        }
        // Trimming here means the session mapping and the chat DTO built later always see the
        // trimmed agent id and session key.
        request.setPublishedAgentId(request.getPublishedAgentId().trim());
        request.setExternalSessionKey(request.getExternalSessionKey().trim());
        request.setUserMessage(request.getUserMessage().trim());
        // A blank query id is replaced with a random UUID, so every chat turn carries a query id;
        // a given id is trimmed.
        request.setQueryId(StringUtils.isBlank(request.getQueryId())
                ? UUID.randomUUID().toString()
                : request.getQueryId().trim());
        return request;
    }

    /**
     * Like normalizeChatRequest but without a user message, and here the query id is required
     * instead of generated, since an interrupt has to name the turn it stops.
     */
    private OpenClawAgentInterruptRequestDTO normalizeInterruptRequest(OpenClawAgentInterruptRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }
        validateRequestContext(request.getRequestContext());
        if (StringUtils.isBlank(request.getPublishedAgentId())) {
            throw new IllegalArgumentException("publishedAgentId is required");
        }
        if (StringUtils.isBlank(request.getExternalSessionKey())) {
            throw new IllegalArgumentException("externalSessionKey is required");
        }
        if (StringUtils.isBlank(request.getQueryId())) {
            throw new IllegalArgumentException("queryId is required");
        }
        request.setPublishedAgentId(request.getPublishedAgentId().trim());
        request.setExternalSessionKey(request.getExternalSessionKey().trim());
        request.setQueryId(request.getQueryId().trim());
        return request;
    }

    /**
     * Runs the full chat pipeline up to streaming: trim and check the request, require a published
     * agent, resolve or create the session mapping, then build the internal chat DTO.
     */
    private PreparedChatExecution prepareChatExecution(OpenClawChatRequestDTO request) {
        OpenClawChatRequestDTO normalizedRequest = normalizeChatRequest(request);
        // The agent must be published before any session mapping is created, so a chat to an
        // unpublished agent leaves no mapping behind.
        AgentBean publishedAgent = validatePublishedAgent(normalizedRequest.getPublishedAgentId());
        // This is the only method in this class that can create a mapping. Interrupt and history
        // only look mappings up.
        String doraSessionId = sessionMappingService.resolveOrCreateDoraSessionId(
                normalizedRequest.getRequestContext().getExternalUserId(),
                normalizedRequest.getRequestContext().getChannelType(),
                normalizedRequest.getExternalSessionKey(),
                normalizedRequest.getPublishedAgentId());
        // The agent id comes from the loaded published agent, not from the request string;
        // everything else comes from the trimmed request.
        AgentChatDTO chatDTO = AgentChatDTO.builder()
                .agentId(publishedAgent.getId())
                .sessionId(doraSessionId)
                .queryId(normalizedRequest.getQueryId())
                .query(normalizedRequest.getUserMessage())
                .userAuthority(normalizedRequest.getRequestContext().getUserAuthority())
                .build();
        return new PreparedChatExecution(normalizedRequest, chatDTO);
    }

    /**
     * Shared check for chat, interrupt, history, create, save and publish. It tests for blank
     * values but trims nothing.
     */
    private void validateRequestContext(OpenClawRequestContextDTO requestContext) {
        if (requestContext == null) {
            throw new IllegalArgumentException("requestContext is required");
        }
        if (StringUtils.isBlank(requestContext.getExternalUserId())) {
            throw new IllegalArgumentException("externalUserId is required");
        }
        if (StringUtils.isBlank(requestContext.getChannelType())) {
            throw new IllegalArgumentException("channelType is required");
        }
        // A user authority is only accepted when it carries a non-blank user id. The other fields
        // of the authority are not checked.
        if (requestContext.getUserAuthority() == null || StringUtils.isBlank(requestContext.getUserAuthority().getUserId())) {
            throw new IllegalArgumentException("userAuthority is required");
        }
    }

    /**
     * Returns the published agent or throws IllegalArgumentException naming the id. It is used
     * both before chat and after publishing.
     */
    private AgentBean validatePublishedAgent(String agentId) {
        AgentBean agentBean = agentService.getPublishedAgentById(agentId);
        if (agentBean == null) {
            throw new IllegalArgumentException("Published agent not found: " + agentId);
        }
        return agentBean;
    }

    /**
     * Shared loader for edit and publish: blank ids are rejected, and the lookup uses the trimmed
     * id.
     */
    private AgentBean getExistingAgent(String agentId) {
        if (StringUtils.isBlank(agentId)) {
            throw new IllegalArgumentException("Agent id is required");
        }
        AgentBean agentBean = agentService.getAgentById(agentId.trim());
        if (agentBean == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }
        return agentBean;
    }

    // Keeps identity, ownership and publish state from the stored agent; callers cannot change these
    private void fillImmutableFields(AgentBean existing, AgentBean updated) {
        // Uses the stored id, so the bean that is saved always targets the agent that was loaded.
        updated.setId(existing.getId());
        updated.setCreatedAt(existing.getCreatedAt());
        updated.setCreatedBy(existing.getCreatedBy());
        // Uses resolveAgentType rather than the raw field, so the saved bean gets the resolved
        // type even if the stored field was empty.
        updated.setAgentType(existing.resolveAgentType());
        updated.setAgentStatus(existing.getAgentStatus());
        updated.setPublishedAt(existing.getPublishedAt());
        updated.setPublishToWorkspace(existing.isPublishToWorkspace());
        updated.setPublishToStandaloneUrl(existing.isPublishToStandaloneUrl());
    }

    /**
     * Throws IllegalStateException for content problems or unfinished skills. It throws
     * IllegalArgumentException when neither the workspace nor the standalone URL channel is
     * chosen.
     */
    private void validateBeforePublish(AgentBean bean,
                                       boolean publishToWorkspace,
                                       boolean publishToStandaloneUrl) {
        // A null reason means every content check passed.
        String reason = getCannotPublishReason(bean);
        if (reason != null) {
            throw new IllegalStateException(reason);
        }
        validateSkillConfigCompletion(bean);
        // Example: publishToWorkspace=false and publishToStandaloneUrl=false fails here, but only
        // after the content and skill checks have passed.
        if (!publishToWorkspace && !publishToStandaloneUrl) {
            throw new IllegalArgumentException("At least one publish channel should be selected");
        }
    }

    /**
     * Returns the first failing content rule as a message, or null when the agent may be
     * published. Name and description are required for every type.
     */
    private String getCannotPublishReason(AgentBean bean) {
        if (StringUtils.isBlank(bean.getName())) {
            return "Agent name is required";
        }
        if (StringUtils.isBlank(bean.getDescription())) {
            return "Agent description is required";
        }
        if (!isSessionExperienceValid(bean.getSessionExperienceConfig())) {
            return "Session experience config is invalid: firstRoundRecommendation is enabled but no valid question is configured";
        }
        // WRAPPED agents additionally need an LLM id that resolves to a stored config, a system
        // prompt and a welcome message, checked in that order.
        if (bean.resolveAgentType() == AgentType.WRAPPED) {
            if (!isWrappedLlmIdValid(bean.getLlmConfigId())) {
                return "LLM config is required for WRAPPED agent";
            }
            if (StringUtils.isBlank(bean.getSystemPrompt())) {
                return "System prompt is required for WRAPPED agent";
            }
            if (StringUtils.isBlank(bean.getWelcomeMessage())) {
                return "Welcome message is required for WRAPPED agent";
            }
        }
        return null;
    }

    /**
     * Collects every skill that is not finished and reports all of them in one message, separated
     * by commas.
     */
    private void validateSkillConfigCompletion(AgentBean bean) {
        List<String> pendingSkillNames = getPendingSkillNames(bean.getSkillIds());
        if (!pendingSkillNames.isEmpty()) {
            throw new IllegalStateException("Following skills are pending completion: "
                    + String.join(", ", pendingSkillNames));
        }
    }

    /**
     * Returns the ids or names of referenced skills that are missing or not COMPLETED. Example:
     * ids ["a", "", "b"] where "a" is COMPLETED and "b" is not found gives ["b"].
     */
    private List<String> getPendingSkillNames(List<String> skillIds) {
        List<String> pendingSkillNames = new ArrayList<>();
        // A null list means the agent references no skills, so nothing is pending.
        if (skillIds == null) {
            return pendingSkillNames;
        }
        for (String skillId : skillIds) {
            // Blank ids are skipped instead of being reported.
            if (StringUtils.isBlank(skillId)) {
                continue;
            }
            SkillBean skill = skillService.getSkillById(skillId);
            if (skill == null || skill.getSkillStatus() != SkillConfigStatusType.COMPLETED) {
                // A missing skill is reported by its id. A skill that exists but is unfinished is
                // reported by its name, or by its id when the name is blank.
                pendingSkillNames.add(skill == null ? skillId : resolveSkillName(skill));
            }
        }
        return pendingSkillNames;
    }

    /**
     * Prefers the skill's name and falls back to its id. Returns null only for a null skill.
     */
    private String resolveSkillName(SkillBean skill) {
        if (skill != null && StringUtils.isNotBlank(skill.getName())) {
            return skill.getName();
        }
        return skill == null ? null : skill.getId();
    }

    /**
     * Checks the LLM id of WRAPPED agents at save time and stores it trimmed. Example: "  m1 " is
     * looked up as "m1" and saved as "m1".
     */
    private void normalizeAndValidateLlmId(AgentBean bean) {
        // Other agent types keep whatever LLM id they have, unchecked.
        if (bean.resolveAgentType() != AgentType.WRAPPED) {
            return;
        }
        String llmIdValue = bean.getLlmConfigId();
        // A blank id is allowed when saving, so drafts can be saved without an LLM. Publishing
        // such a WRAPPED agent is then rejected by getCannotPublishReason.
        if (StringUtils.isBlank(llmIdValue)) {
            return;
        }
        String llmId = llmIdValue.trim();
        if (StringUtils.isBlank(llmId)) {
            throw new IllegalArgumentException("LLM id cannot be empty");
        }
        // A non-blank id that matches no stored config fails the save with the trimmed id in the
        // message.
        LLMConfigBean llm = llmConfigService.getLLMConfigById(llmId);
        if (llm == null) {
            throw new IllegalArgumentException("Selected LLM not found: " + llmId);
        }
        // Writes back the trimmed id so the stored value matches the key that was looked up.
        bean.setLlmConfigId(llmId);
    }

    /**
     * Publish-time check: true only when the trimmed id finds an LLM config. Example: null, "  "
     * or an unknown id all give false.
     */
    private boolean isWrappedLlmIdValid(String llmIdValue) {
        if (StringUtils.isBlank(llmIdValue)) {
            return false;
        }
        String llmId = llmIdValue.trim();
        if (StringUtils.isBlank(llmId)) {
            return false;
        }
        return llmConfigService.getLLMConfigById(llmId) != null;
    }

    // Valid when first-round recommendation is off, or at least one non-blank question is configured
    private boolean isSessionExperienceValid(AgentSessionExperienceConfig config) {
        // Only an explicit Boolean.TRUE turns the check on, so a null flag counts as disabled.
        if (config == null || !Boolean.TRUE.equals(config.getFirstRoundRecommendationEnabled())) {
            return true;
        }
        // When recommendations are on, missing or empty categories make the config invalid.
        List<AgentQuestionCategoryConfig> categories = config.getCategories();
        if (categories == null || categories.isEmpty()) {
            return false;
        }
        // Null categories and categories without a question list are skipped. The first non-blank
        // question in any category is enough to make the config valid.
        for (AgentQuestionCategoryConfig category : categories) {
            if (category == null || category.getQuestions() == null) {
                continue;
            }
            for (String question : category.getQuestions()) {
                if (StringUtils.isNotBlank(question) && StringUtils.isNotBlank(question.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds the trimmed request together with the chat DTO built from it, so chatSse can log the
     * trimmed values and then send the DTO.
     */
    private static class PreparedChatExecution {
        private final OpenClawChatRequestDTO request;
        private final AgentChatDTO chatDTO;

        private PreparedChatExecution(OpenClawChatRequestDTO request, AgentChatDTO chatDTO) {
            this.request = request;
            this.chatDTO = chatDTO;
        }

        private OpenClawChatRequestDTO getRequest() {
            return request;
        }

        private AgentChatDTO getChatDTO() {
            return chatDTO;
        }
    }
}

/*
 * Manages how IM channels connect to Dora agents: bot bindings that link a channel bot to an
 * agent, account mappings that link an external identity to a Dora user, and session mappings for
 * each user, agent and channel. It also stores the channel app settings. Bind and update calls
 * check their input, disconnect any old connection, open a new one through the connection client
 * and then save the binding with serialized credentials. Unbinding or rebinding also deletes the
 * Dora sessions that were recorded for the affected agents. Secrets are never returned; a fixed
 * mask is sent out in their place. If a caller sends the mask back, the stored secret is used
 * instead.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.solberix.plugin.dora.auth.service.dto.DoraUserPageDTO;
import com.solberix.plugin.dora.im.config.ImDingtalkAppIntegrationConfig;
import com.solberix.plugin.dora.im.config.ImFeishuAppIntegrationConfig;
import com.solberix.plugin.dora.im.config.ImWecomUseridResolverConfig;
import com.solberix.plugin.dora.im.entity.ImAccountMappingEntity;
import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;
import com.solberix.plugin.dora.im.entity.ImSessionMappingEntity;
import com.solberix.plugin.dora.im.exception.ImBotAlreadyBoundException;
import com.solberix.plugin.dora.im.exception.ImBotBindingNotFoundException;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.solberix.plugin.dora.im.exception.ImChannelConnectFailedException;
import com.solberix.plugin.dora.im.exception.ImUserMappingNotFoundException;
import com.solberix.plugin.dora.im.exception.ImValidationException;
import com.solberix.plugin.dora.im.repository.ImAccountMappingRepo;
import com.solberix.plugin.dora.im.repository.ImBotBindingRepo;
import com.solberix.plugin.dora.im.repository.ImSessionMappingRepo;
import com.solberix.plugin.dora.im.service.ImBindingService;
import com.solberix.plugin.dora.im.service.ImUserMatchService;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImBotBindingDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionHealthDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkAppIntegrationConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImFeishuAppIntegrationConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImJavaGatewayConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImSessionDTO;
import com.solberix.plugin.dora.im.service.dto.ImTelegramWebhookDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMappingBatchBindItemDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMappingBatchBindResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMappingDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMatchResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImWecomUseridResolverConfigDTO;
import com.solberix.plugin.dora.im.service.support.FineImDoraSessionSyncHelper;
import com.solberix.plugin.dora.im.service.support.ImChannelConnectionClient;
import com.solberix.plugin.dora.im.service.support.ImChannelCredentialCodec;
import com.solberix.plugin.dora.im.service.support.ImDingtalkUserClient;
import com.solberix.plugin.dora.im.service.support.ImFeishuUserClient;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Service bean that implements ImBindingService. It is stateless apart from its collaborators, so
 * every call reads and writes through the repositories, the connection client and the singleton
 * config objects.
 */
@AutoBind
public class FineImBindingService implements ImBindingService {

    /**
     * Page size used when a caller asks for fewer than one user in searchManagedVisibleUserNames.
     */
    private static final int USER_PAGE_SIZE = 50;

    /**
     * Upper limit on the page size a caller may request in searchManagedVisibleUserNames.
     */
    private static final int MAX_USER_PAGE_SIZE = 100;

    private static final String CHANNEL_TYPE_REQUIRED_MESSAGE = "channelType can not be blank";

    /**
     * Status written on every account mapping this class creates or updates; no other status is
     * set here.
     */
    private static final String USER_MAPPING_STATUS_ACTIVE = "ACTIVE";

    /**
     * Placeholder returned instead of stored secrets; sending it back keeps the stored secret.
     */
    private static final String CREDENTIAL_SECRET_MASK = "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7";

    /**
     * Stores the mappings from external identity to Dora user. Lookups are by channel plus either
     * the external identity or the Dora user name.
     */
    private final ImAccountMappingRepo accountMappingRepo;

    private final ImBotBindingRepo botBindingRepo;

    /**
     * Stores the session mappings for each Dora user, agent and channel. listOrCreateImSessions
     * reads and adds to them, and binding cleanup removes them.
     */
    private final ImSessionMappingRepo sessionMappingRepo;

    /**
     * Remote client that opens, closes and health-checks channel connections and pushes gateway,
     * webhook and resolver settings.
     */
    private final ImChannelConnectionClient channelConnectionClient;

    /**
     * Turns credential DTOs into the stored credentials string and back, based on channel type. It
     * is built here rather than injected.
     */
    private final ImChannelCredentialCodec credentialCodec;

    private final DoraUserService doraUserService;

    private final ImUserMatchService userMatchService;

    /**
     * No-arg constructor used by bean wiring. It resolves each collaborator from
     * ConversationContext at construction time.
     */
    public FineImBindingService() {
        this(
                ConversationContext.getBean(ImAccountMappingRepo.class),
                ConversationContext.getBean(ImBotBindingRepo.class),
                ConversationContext.getBean(ImSessionMappingRepo.class),
                ConversationContext.getBean(ImChannelConnectionClient.class),
                ConversationContext.getBean(DoraUserService.class),
                ConversationContext.getBean(ImUserMatchService.class)
        );
    }

    /**
     * Constructor that takes the collaborators directly, for example from tests. The credential
     * codec is still created internally.
     */
    public FineImBindingService(ImAccountMappingRepo accountMappingRepo,
                                ImBotBindingRepo botBindingRepo,
                                ImSessionMappingRepo sessionMappingRepo,
                                ImChannelConnectionClient channelConnectionClient,
                                DoraUserService doraUserService,
                                ImUserMatchService userMatchService) {
        this.accountMappingRepo = accountMappingRepo;
        this.botBindingRepo = botBindingRepo;
        this.sessionMappingRepo = sessionMappingRepo;
        this.channelConnectionClient = channelConnectionClient;
        this.credentialCodec = new ImChannelCredentialCodec();
        this.doraUserService = doraUserService;
        this.userMatchService = userMatchService;
    }

    @Override
    public void bindBotBinding(String channelType, ImChannelCredentialDTO credentials, String agentId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedBotId = requireBotId(normalizedChannelType, credentials);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        // Rejects a bot that is already bound to a different agent. Rebinding the same bot to the
        // same agent passes this check.
        validateBotBindingConflict(normalizedChannelType, normalizedBotId, normalizedAgentId);
        // If this bot already has a binding, which by now can only belong to the same agent, its
        // old connection is closed before a new one is opened.
        disconnectExistingBinding(botBindingRepo.findByBotId(normalizedChannelType, normalizedBotId));
        // Any failure from the remote client that is not a business exception comes back as
        // ImChannelConnectFailedException; the binding is saved only after a connection succeeds.
        ImChannelConnectionDTO connection = connectChannel(normalizedChannelType, credentials);
        // A blank connection id from the client fails validation here, so no binding row is
        // written without a usable connection id.
        botBindingRepo.save(
                normalizedChannelType,
                normalizedBotId,
                normalizedAgentId,
                requireText(connection.getConnectionId(), "connectionId can not be blank"),
                credentialCodec.serialize(normalizedChannelType, credentials)
        );
    }

    @Override
    public void updateBotBinding(String channelType, ImChannelCredentialDTO credentials, String agentId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        // Looked up before the credentials are resolved, because a masked secret can only be
        // filled in from this agent's current binding.
        ImBotBindingEntity existingByAgent = botBindingRepo.findByAgentId(normalizedChannelType, normalizedAgentId);
        // Null credentials pass through as null, and requireBotId then rejects them. A masked
        // secret with no existing binding for this agent raises ImBotBindingNotFoundException.
        ImChannelCredentialDTO resolvedCredentials = resolveMaskedCredentials(normalizedChannelType, credentials, existingByAgent);
        // The bot id is taken from the resolved credentials. The request may therefore point the
        // agent at a different bot from the one it was bound to.
        String normalizedBotId = requireBotId(normalizedChannelType, resolvedCredentials);
        // Finds any binding that already holds the target bot, whichever agent it belongs to.
        ImBotBindingEntity existingByBot = botBindingRepo.findByBotId(normalizedChannelType, normalizedBotId);

        // Old connections are closed before the new one is opened. If connect later fails, the old
        // bindings stay disconnected and removed, and nothing new is saved.
        disconnectExistingBinding(existingByAgent);
        // Avoids closing the same connection twice when the agent's binding and the bot's binding
        // are the same record.
        if (shouldDisconnectBotBinding(existingByAgent, existingByBot)) {
            disconnectExistingBinding(existingByBot);
        }

        // Removes the old binding rows so the save below leaves a single binding for this agent
        // and bot.
        cleanupExistingBindings(normalizedChannelType, normalizedBotId, normalizedAgentId, existingByAgent, existingByBot);
        ImChannelConnectionDTO connection = connectChannel(normalizedChannelType, resolvedCredentials);
        botBindingRepo.save(
                normalizedChannelType,
                normalizedBotId,
                normalizedAgentId,
                requireText(connection.getConnectionId(), "connectionId can not be blank"),
                credentialCodec.serialize(normalizedChannelType, resolvedCredentials)
        );
        // Runs after the save so that a failed connect leaves the session mappings untouched. For
        // example, if agent A takes over a bot from agent C, sessions are cleared for both A and C
        // on this channel.
        cleanupExistingSessionMappings(normalizedChannelType, normalizedAgentId, existingByAgent, existingByBot);
    }

    @Override
    public void unbindBotBinding(String channelType, String agentId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        ImBotBindingEntity existing = botBindingRepo.findByAgentId(normalizedChannelType, normalizedAgentId);
        if (existing == null) {
            throw new ImBotBindingNotFoundException();
        }
        String connectionId = requireText(existing.getConnectionId(), "connectionId can not be blank");
        // The remote connection is closed first. If that throws, the binding row and session
        // mappings are kept.
        channelConnectionClient.disconnect(connectionId);
        botBindingRepo.removeByAgentId(normalizedChannelType, normalizedAgentId);
        // Deletes this agent's Dora sessions and session mappings for the channel once the binding
        // is gone.
        cleanupSessionsAndMappings(normalizedChannelType, normalizedAgentId, "bot unbind");
    }

    @Override
    public ImBotBindingDTO getBotBindingByBotId(String channelType, String botId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedBotId = requireText(botId, "botId can not be blank");
        ImBotBindingEntity entity = botBindingRepo.findByBotId(normalizedChannelType, normalizedBotId);
        if (entity == null) {
            return null;
        }
        return toBotBindingDTO(entity);
    }

    @Override
    public ImBotBindingDTO getBotBindingByAgentId(String channelType, String agentId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        ImBotBindingEntity entity = botBindingRepo.findByAgentId(normalizedChannelType, normalizedAgentId);
        if (entity == null) {
            return null;
        }
        return toBotBindingDTO(entity);
    }

    @Override
    public ImChannelConnectionHealthDTO getBotConnectionHealthByAgentId(String channelType, String agentId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        ImBotBindingEntity entity = botBindingRepo.findByAgentId(normalizedChannelType, normalizedAgentId);
        if (entity == null) {
            throw new ImBotBindingNotFoundException();
        }
        String connectionId = requireText(entity.getConnectionId(), "connectionId can not be blank");
        return channelConnectionClient.health(connectionId);
    }

    @Override
    public void bindUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        String normalizedExternalDisplayName = normalizeText(externalDisplayName);
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        long now = System.currentTimeMillis();
        ImAccountMappingEntity entity = new ImAccountMappingEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setChannelType(normalizedChannelType);
        entity.setExternalIdentity(normalizedExternalIdentity);
        entity.setExternalDisplayName(normalizedExternalDisplayName);
        entity.setDoraUserName(normalizedDoraUserName);
        entity.setStatus(USER_MAPPING_STATUS_ACTIVE);
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        accountMappingRepo.replaceUserMapping(entity);
    }

    @Override
    public void updateUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        String normalizedExternalDisplayName = normalizeText(externalDisplayName);
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        ImAccountMappingEntity entity = accountMappingRepo.findByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
        if (entity == null) {
            throw new ImUserMappingNotFoundException();
        }
        ImAccountMappingEntity byDoraUserName = accountMappingRepo.findByDoraUserName(normalizedChannelType, normalizedDoraUserName);
        // Stops one Dora user being mapped to two identities in the same channel. For example, if
        // "alice" is already mapped to identity X, updating identity Y to "alice" fails, while
        // updating X to "alice" passes.
        if (byDoraUserName != null && !normalizedExternalIdentity.equals(byDoraUserName.getExternalIdentity())) {
            throw badRequest("doraUserName 已绑定其他外部身份标识");
        }
        // The status is always reset to active, and only the updated time is refreshed.
        entity.setExternalDisplayName(normalizedExternalDisplayName);
        entity.setDoraUserName(normalizedDoraUserName);
        entity.setStatus(USER_MAPPING_STATUS_ACTIVE);
        entity.setUpdatedAt(System.currentTimeMillis());
        accountMappingRepo.save(entity);
    }

    @Override
    public void unbindUserMapping(String channelType, String externalIdentity, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedExternalIdentity = normalizeText(externalIdentity);
        String normalizedDoraUserName = normalizeText(doraUserName);
        // isBlank trims again, so whitespace-only input counts as missing even though
        // normalizeText left it non-null.
        if (isBlank(normalizedExternalIdentity) && isBlank(normalizedDoraUserName)) {
            throw badRequest("外部身份标识或 Dora 用户名不能为空");
        }
        if (isBlank(normalizedExternalIdentity)) {
            unbindUserMappingByDoraUserName(normalizedChannelType, normalizedDoraUserName);
            return;
        }
        // Checked before removal so that removing a mapping that does not exist reports not found
        // instead of silently doing nothing.
        ImAccountMappingEntity entity = accountMappingRepo.findByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
        if (entity == null) {
            throw new ImUserMappingNotFoundException();
        }
        accountMappingRepo.removeByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
    }

    @Override
    public ImUserMappingDTO getUserMappingByExternalIdentity(String channelType, String externalIdentity) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        ImAccountMappingEntity entity = accountMappingRepo.findByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
        if (entity == null) {
            return null;
        }
        return toUserMappingDTO(entity);
    }

    @Override
    public ImUserMappingDTO getUserMappingByDoraUserName(String channelType, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        ImAccountMappingEntity entity = accountMappingRepo.findByDoraUserName(normalizedChannelType, normalizedDoraUserName);
        if (entity == null) {
            return null;
        }
        return toUserMappingDTO(entity);
    }

    @Override
    public List<ImUserMappingDTO> listUserMappings(String channelType) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        List<ImAccountMappingEntity> entities = accountMappingRepo.listByChannelType(normalizedChannelType);
        List<ImUserMappingDTO> result = new ArrayList<>();
        for (ImAccountMappingEntity entity : entities) {
            if (entity != null) {
                result.add(toUserMappingDTO(entity));
            }
        }
        return result;
    }

    @Override
    public void clearUserMappings(String channelType) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        accountMappingRepo.removeByChannelType(normalizedChannelType);
    }

    @Override
    public ImUserMappingBatchBindResultDTO batchBindUserMapping(String channelType,
                                                                List<ImUserMappingBatchBindItemDTO> items) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        if (items == null || items.isEmpty()) {
            throw badRequest("批量绑定条目不能为空");
        }
        List<ImUserMappingDTO> successItems = new ArrayList<>();
        List<ImUserMappingBatchBindResultDTO.FailItem> failItems = new ArrayList<>();
        for (ImUserMappingBatchBindItemDTO item : items) {
            // A null item turns into null fields, so saveUserMapping's validation rejects it and
            // it is recorded as a failure instead of causing a null pointer error.
            String externalIdentity = item == null ? null : item.getExternalIdentity();
            String externalDisplayName = item == null ? null : item.getExternalDisplayName();
            String doraUserName = item == null ? null : item.getDoraUserName();
            try {
                successItems.add(saveUserMapping(
                        normalizedChannelType,
                        externalIdentity,
                        externalDisplayName,
                        doraUserName
                ));
            } catch (ImBusinessException e) {
                // Business rejections are expected outcomes, so they are logged at info level with
                // their error code and no stack trace.
                FineLoggerFactory.getLogger().info(
                        "Batch bind user mapping item rejected, channelType={}, externalIdentity={}, errorCode={}",
                        normalizedChannelType,
                        externalIdentity,
                        e.getErrorCode()
                );
                failItems.add(ImUserMappingBatchBindResultDTO.FailItem.builder()
                        .externalIdentity(externalIdentity)
                        .doraUserName(doraUserName)
                        .reason(e.getMessage())
                        .build());
            } catch (RuntimeException e) {
                // Any other runtime error is logged with its stack trace. It is still reported as
                // a failed item, and the batch goes on.
                FineLoggerFactory.getLogger().error(
                        "Batch bind user mapping item failed, channelType={}, externalIdentity={}",
                        normalizedChannelType,
                        externalIdentity,
                        e
                );
                failItems.add(ImUserMappingBatchBindResultDTO.FailItem.builder()
                        .externalIdentity(externalIdentity)
                        .doraUserName(doraUserName)
                        .reason(e.getMessage())
                        .build());
            }
        }
        // The counts always equal the sizes of the two lists, and together they cover every input
        // item.
        return ImUserMappingBatchBindResultDTO.builder()
                .successCount(successItems.size())
                .failCount(failItems.size())
                .successItems(successItems)
                .failItems(failItems)
                .build();
    }

    @Override
    public List<String> searchManagedVisibleUserNames(String currentUserName, String currentUserId, String keyword, int page, int count) {
        String normalizedKeyword = normalizeText(keyword);
        int normalizedPage = page < 1 ? 1 : page;
        int normalizedCount = count < 1 ? USER_PAGE_SIZE : Math.min(count, MAX_USER_PAGE_SIZE);
        DoraUserPageDTO pageDTO;
        try {
            // The fourth argument is always an empty string; only the keyword, page and count
            // vary.
            pageDTO = doraUserService.listUsers(currentUserName, currentUserId, normalizedKeyword, "", normalizedPage, normalizedCount);
        } catch (Exception exception) {
            FineLoggerFactory.getLogger().error(
                    "Search managed visible user names failed, currentUserName={}",
                    currentUserName,
                    exception
            );
            // Any failure in the user service, checked or not, reaches the caller as
            // IllegalStateException with the original exception as its cause.
            throw new IllegalStateException("Search managed visible user names failed", exception);
        }
        List<String> result = new ArrayList<>();
        if (pageDTO == null || pageDTO.getItems() == null) {
            return result;
        }
        // Null users and blank user names are dropped. The loop also stops at the requested count
        // in case the service returns more items than asked for.
        for (DoraUserDTO user : pageDTO.getItems()) {
            if (user == null || isBlank(user.getUsername())) {
                continue;
            }
            result.add(user.getUsername());
            if (result.size() >= normalizedCount) {
                break;
            }
        }
        return result;
    }

    @Override
    public List<ImSessionDTO> listOrCreateImSessions(String doraUserName, String agentId) {
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        // The lookup is by agent only, across every channel type; an agent with no bindings gets
        // an empty list.
        List<ImBotBindingEntity> bindings = botBindingRepo.listByAgentId(normalizedAgentId);
        if (bindings == null || bindings.isEmpty()) {
            return new ArrayList<>();
        }

        List<String> bindingChannelTypes = new ArrayList<>();
        for (ImBotBindingEntity binding : bindings) {
            if (binding == null || isBlank(binding.getChannelType())) {
                continue;
            }
            // Channel types are converted to enum constant names, so later keys are compared by
            // constant name and not by the stored spelling.
            bindingChannelTypes.add(ImChannelType.fromValue(binding.getChannelType()).name());
        }
        if (bindingChannelTypes.isEmpty()) {
            return new ArrayList<>();
        }

        // Deduplicated copy handed to the matcher and used to match stored session channel types.
        // The list above keeps the binding order for the output.
        Set<String> channelTypes = new LinkedHashSet<>(bindingChannelTypes);
        // The result is keyed by channel type and read with the enum constant names used above; a
        // channel missing from the map is treated as unmatched.
        Map<String, ImUserMatchResultDTO> matchResultByChannel = userMatchService.matchDoraUser(
                channelTypes,
                normalizedDoraUserName
        );

        List<ImSessionMappingEntity> mappings = sessionMappingRepo.findByDoraUserNameAndAgentId(
                normalizedDoraUserName,
                normalizedAgentId
        );
        Map<String, ImSessionMappingEntity> mappingByChannel = new LinkedHashMap<>();
        if (mappings != null) {
            for (ImSessionMappingEntity mapping : mappings) {
                if (mapping == null || isBlank(mapping.getChannelType())) {
                    continue;
                }
                // Stored session channel types are matched case-insensitively after trimming, so
                // "feishu" maps to FEISHU. Sessions for channels the agent is no longer bound to
                // are left out.
                String channelType = findBoundChannelType(channelTypes, mapping.getChannelType());
                if (channelType != null) {
                    // If several mappings share a channel, the last one returned by the repository
                    // is used.
                    mappingByChannel.put(channelType, mapping);
                }
            }
        }

        List<ImSessionDTO> result = new ArrayList<>();
        for (String channelType : bindingChannelTypes) {
            ImSessionMappingEntity mapping = mappingByChannel.get(channelType);
            ImUserMatchResultDTO matchResult = matchResultByChannel.get(channelType);
            // A channel is available only when the matcher reports a match with a non-blank
            // external identity.
            boolean available = matchResult != null
                    && matchResult.isMatched()
                    && !isBlank(matchResult.getExternalIdentity());
            if (!available) {
                // With no match, an existing session is still listed as unavailable so the caller
                // can see it, but no new session is created.
                if (mapping != null) {
                    result.add(ImSessionDTO.builder()
                            .channelType(channelType)
                            .sessionId(mapping.getSessionId())
                            .available(false)
                            .build());
                }
                continue;
            }
            if (mapping == null) {
                // Storing the new mapping in the map means a repeated channel type in the binding
                // list reuses it and does not create a second session.
                mapping = createSessionMapping(normalizedDoraUserName, normalizedAgentId, channelType);
                mappingByChannel.put(channelType, mapping);
            }
            result.add(ImSessionDTO.builder()
                    .channelType(channelType)
                    .sessionId(mapping.getSessionId())
                    .available(true)
                    .build());
        }
        return result;
    }

    /**
     * Returns the set's own spelling of the channel type, or null when nothing matches. The
     * candidate must be non-null; the caller has already filtered out blank values.
     */
    private String findBoundChannelType(Set<String> channelTypes, String candidate) {
        String normalizedCandidate = candidate.trim();
        for (String channelType : channelTypes) {
            if (channelType.equalsIgnoreCase(normalizedCandidate)) {
                return channelType;
            }
        }
        return null;
    }

    @Override
    public ImJavaGatewayConfigDTO configJavaGateway(String javaImEndpoint) {
        String normalizedJavaImEndpoint = requireText(javaImEndpoint, "javaImEndpoint can not be blank");
        return channelConnectionClient.configJavaGateway(normalizedJavaImEndpoint);
    }

    @Override
    public ImTelegramWebhookDTO configTelegramWebhook(String botKey, String webhookUrl, String webhookSecret) {
        String normalizedBotKey = requireText(botKey, "botKey can not be blank");
        String normalizedWebhookUrl = requireText(webhookUrl, "webhookUrl can not be blank");
        String normalizedWebhookSecret = requireText(webhookSecret, "webhookSecret can not be blank");
        return channelConnectionClient.configTelegramWebhook(normalizedBotKey, normalizedWebhookUrl, normalizedWebhookSecret);
    }

    @Override
    public ImTelegramWebhookDTO getTelegramWebhookInfo(String botKey) {
        return channelConnectionClient.getTelegramWebhookInfo(requireText(botKey, "botKey can not be blank"));
    }

    @Override
    public ImWecomUseridResolverConfigDTO getWecomUseridResolverConfig() {
        ImWecomUseridResolverConfig config = ImWecomUseridResolverConfig.getInstance();
        boolean configured = isWecomUseridResolverConfigured(config);
        return ImWecomUseridResolverConfigDTO.builder()
                .corpId(config.getCorpId())
                .corpSecret(maskSecretIfPresent(config.getCorpSecret()))
                .token(maskSecretIfPresent(config.getToken()))
                .encodingAesKey(maskSecretIfPresent(config.getEncodingAesKey()))
                .configured(configured)
                .build();
    }

    @Override
    public ImWecomUseridResolverConfigDTO configWecomUseridResolver(String corpId, String corpSecret, String token,
                                                                    String encodingAesKey) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        ImWecomUseridResolverConfig storedConfig = ImWecomUseridResolverConfig.getInstance();
        String normalizedCorpSecret = resolveMaskedSecret(
                corpSecret, storedConfig.getCorpSecret(), "corpSecret can not be blank");
        String normalizedToken = resolveMaskedSecret(
                token, storedConfig.getToken(), "token can not be blank");
        String normalizedEncodingAesKey = resolveMaskedSecret(
                encodingAesKey, storedConfig.getEncodingAesKey(), "encodingAesKey can not be blank");
        // Validation errors from resolveMaskedSecret are thrown above this try, so they reach the
        // caller directly.
        try {
            channelConnectionClient.configWecomUseridResolver(
                    normalizedCorpId, normalizedCorpSecret, normalizedToken, normalizedEncodingAesKey);
            ImWecomUseridResolverConfig.getInstance().update(
                    normalizedCorpId, normalizedCorpSecret, normalizedToken, normalizedEncodingAesKey);
            return ImWecomUseridResolverConfigDTO.builder()
                    .corpId(normalizedCorpId)
                    .corpSecret(maskSecretIfConfigured(true))
                    .token(maskSecretIfConfigured(true))
                    .encodingAesKey(maskSecretIfConfigured(true))
                    .configured(true)
                    .build();
        } catch (ImBusinessException e) {
            throw e;
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config sync failed", e);
            throw new IllegalStateException("Config save failed or AI sync failed", e);
        }
    }

    @Override
    public ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String token, String encodingAesKey) {
        ImWecomUseridResolverConfig storedConfig = ImWecomUseridResolverConfig.getInstance();
        String normalizedToken = resolveMaskedSecret(
                token, storedConfig.getToken(), "token can not be blank");
        String normalizedEncodingAesKey = resolveMaskedSecret(
                encodingAesKey, storedConfig.getEncodingAesKey(), "encodingAesKey can not be blank");
        try {
            // Remote sync comes first, so a failure leaves the stored token and key as they were.
            channelConnectionClient.saveWecomUseridResolverServerConfig(normalizedToken, normalizedEncodingAesKey);
            ImWecomUseridResolverConfig config = ImWecomUseridResolverConfig.getInstance();
            config.update(config.getCorpId(), config.getCorpSecret(), normalizedToken, normalizedEncodingAesKey);
            return ImWecomUseridResolverConfigDTO.builder()
                    .corpId(config.getCorpId())
                    .corpSecret(maskSecretIfPresent(config.getCorpSecret()))
                    .token(maskSecretIfConfigured(true))
                    .encodingAesKey(maskSecretIfConfigured(true))
                    .configured(isWecomUseridResolverConfigured(config))
                    .build();
        } catch (ImBusinessException e) {
            throw e;
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver server config sync failed", e);
            throw new IllegalStateException("Config save failed or AI sync failed", e);
        }
    }

    @Override
    public void testWecomUseridResolverConfig(String corpId, String corpSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedCorpSecret = resolveMaskedSecret(
                corpSecret,
                ImWecomUseridResolverConfig.getInstance().getCorpSecret(),
                "corpSecret can not be blank"
        );
        channelConnectionClient.testWecomUseridResolverConfig(normalizedCorpId, normalizedCorpSecret);
    }

    @Override
    public ImFeishuAppIntegrationConfigDTO getFeishuAppIntegrationConfig() {
        ImFeishuAppIntegrationConfig config = ImFeishuAppIntegrationConfig.getInstance();
        boolean configured = !isBlank(config.getAppId()) && !isBlank(config.getAppSecret());
        return ImFeishuAppIntegrationConfigDTO.builder()
                .appId(config.getAppId())
                .appSecret(maskSecretIfConfigured(configured))
                .configured(configured)
                .build();
    }

    @Override
    public ImFeishuAppIntegrationConfigDTO configFeishuAppIntegration(String appId, String appSecret) {
        String normalizedAppId = requireText(appId, "appId can not be blank");
        String normalizedAppSecret = resolveFeishuAppSecret(appSecret);
        testFeishuAppIntegrationConnection(normalizedAppId, normalizedAppSecret);
        ImFeishuAppIntegrationConfig.getInstance().update(
                normalizedAppId,
                normalizedAppSecret
        );
        return ImFeishuAppIntegrationConfigDTO.builder()
                .appId(normalizedAppId)
                .appSecret(maskSecretIfConfigured(true))
                .configured(true)
                .build();
    }

    /**
     * Resolving the secret again is harmless for an already resolved value, since only the exact
     * mask string is replaced. The client bean is looked up on each call and not held as a field.
     */
    private void testFeishuAppIntegrationConnection(String appId, String appSecret) {
        String normalizedAppId = requireText(appId, "appId can not be blank");
        String normalizedAppSecret = resolveFeishuAppSecret(appSecret);
        ConversationContext.getBean(ImFeishuUserClient.class).testConnection(
                normalizedAppId,
                normalizedAppSecret
        );
    }

    @Override
    public ImDingtalkAppIntegrationConfigDTO getDingtalkAppIntegrationConfig() {
        ImDingtalkAppIntegrationConfig config = ImDingtalkAppIntegrationConfig.getInstance();
        boolean configured = !isBlank(config.getCorpId())
                && !isBlank(config.getClientId())
                && !isBlank(config.getClientSecret());
        return ImDingtalkAppIntegrationConfigDTO.builder()
                .corpId(config.getCorpId())
                .clientId(config.getClientId())
                .clientSecret(maskSecretIfConfigured(configured))
                .configured(configured)
                .build();
    }

    @Override
    public ImDingtalkAppIntegrationConfigDTO configDingtalkAppIntegration(String corpId, String clientId, String clientSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedClientId = requireText(clientId, "clientId can not be blank");
        String normalizedClientSecret = resolveDingtalkClientSecret(clientSecret);
        testDingtalkAppIntegrationConnection(normalizedCorpId, normalizedClientId, normalizedClientSecret);
        ImDingtalkAppIntegrationConfig.getInstance().update(
                normalizedCorpId,
                normalizedClientId,
                normalizedClientSecret
        );
        return ImDingtalkAppIntegrationConfigDTO.builder()
                .corpId(normalizedCorpId)
                .clientId(normalizedClientId)
                .clientSecret(maskSecretIfConfigured(true))
                .configured(true)
                .build();
    }

    /**
     * The client bean is fetched from ConversationContext on each call; any failure it throws
     * reaches the caller of configDingtalkAppIntegration before anything is saved.
     */
    private void testDingtalkAppIntegrationConnection(String corpId, String clientId, String clientSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedClientId = requireText(clientId, "clientId can not be blank");
        String normalizedClientSecret = resolveDingtalkClientSecret(clientSecret);
        ConversationContext.getBean(ImDingtalkUserClient.class).testConnection(
                normalizedCorpId,
                normalizedClientId,
                normalizedClientSecret
        );
    }

    /**
     * Returns the mask when a secret exists and an empty string when it does not, so the real
     * secret never leaves the service.
     */
    private String maskSecretIfConfigured(boolean configured) {
        return configured ? CREDENTIAL_SECRET_MASK : "";
    }

    private String maskSecretIfPresent(String secret) {
        return maskSecretIfConfigured(!isBlank(secret));
    }

    /**
     * Trims and requires the incoming secret. When it is exactly the mask, the stored secret is
     * returned instead and must itself be non-blank. For example, " abc " gives "abc", and the
     * mask with a blank stored value fails with the same message.
     */
    private String resolveMaskedSecret(String secret, String storedSecret, String message) {
        String normalizedSecret = requireText(secret, message);
        if (!CREDENTIAL_SECRET_MASK.equals(normalizedSecret)) {
            return normalizedSecret;
        }
        return requireText(storedSecret, message);
    }

    /**
     * Same rule as resolveMaskedSecret, but the stored value comes from the Feishu app config
     * singleton.
     */
    private String resolveFeishuAppSecret(String appSecret) {
        String normalizedAppSecret = requireText(appSecret, "appSecret can not be blank");
        if (!CREDENTIAL_SECRET_MASK.equals(normalizedAppSecret)) {
            return normalizedAppSecret;
        }
        return requireText(
                ImFeishuAppIntegrationConfig.getInstance().getAppSecret(),
                "appSecret can not be blank"
        );
    }

    /**
     * Same rule as resolveMaskedSecret, but the stored value comes from the DingTalk app config
     * singleton.
     */
    private String resolveDingtalkClientSecret(String clientSecret) {
        String normalizedClientSecret = requireText(clientSecret, "clientSecret can not be blank");
        if (!CREDENTIAL_SECRET_MASK.equals(normalizedClientSecret)) {
            return normalizedClientSecret;
        }
        return requireText(
                ImDingtalkAppIntegrationConfig.getInstance().getClientSecret(),
                "clientSecret can not be blank"
        );
    }

    /**
     * Shared by batch binding. It builds a fresh active mapping the same way bindUserMapping does
     * and returns it as a DTO for the batch result.
     */
    private ImUserMappingDTO saveUserMapping(String channelType, String externalIdentity,
                                             String externalDisplayName, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        String normalizedExternalDisplayName = normalizeText(externalDisplayName);
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        long now = System.currentTimeMillis();
        ImAccountMappingEntity entity = new ImAccountMappingEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setChannelType(normalizedChannelType);
        entity.setExternalIdentity(normalizedExternalIdentity);
        entity.setExternalDisplayName(normalizedExternalDisplayName);
        entity.setDoraUserName(normalizedDoraUserName);
        entity.setStatus(USER_MAPPING_STATUS_ACTIVE);
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        accountMappingRepo.replaceUserMapping(entity);
        return toUserMappingDTO(entity);
    }

    /**
     * Used by unbindUserMapping when only the Dora user name is given; a missing mapping raises
     * ImUserMappingNotFoundException before anything is removed.
     */
    private void unbindUserMappingByDoraUserName(String channelType, String doraUserName) {
        ImAccountMappingEntity entity = accountMappingRepo.findByDoraUserName(channelType, doraUserName);
        if (entity == null) {
            throw new ImUserMappingNotFoundException();
        }
        accountMappingRepo.removeByDoraUserName(channelType, doraUserName);
    }

    /**
     * Each new mapping gets a random id and a separate random session id.
     */
    private ImSessionMappingEntity createSessionMapping(String doraUserName, String agentId, String channelType) {
        long now = System.currentTimeMillis();
        ImSessionMappingEntity entity = new ImSessionMappingEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setDoraUserName(doraUserName);
        entity.setAgentId(agentId);
        entity.setChannelType(channelType);
        entity.setSessionId(buildSessionId());
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        sessionMappingRepo.save(entity);
        // The matching Dora session is ensured only after the mapping row is saved, using the same
        // session id, user and agent.
        FineImDoraSessionSyncHelper.ensureDoraSession(entity.getSessionId(), doraUserName, agentId);
        return entity;
    }

    /**
     * A bot bound to the same agent passes; only a bot held by a different agent raises
     * ImBotAlreadyBoundException.
     */
    private void validateBotBindingConflict(String channelType, String botId, String agentId) {
        ImBotBindingEntity byBotId = botBindingRepo.findByBotId(channelType, botId);
        if (byBotId != null && !agentId.equals(byBotId.getAgentId())) {
            throw new ImBotAlreadyBoundException();
        }
    }

    /**
     * Business exceptions pass through unchanged; any other runtime failure becomes
     * ImChannelConnectFailedException carrying only the original message.
     */
    private ImChannelConnectionDTO connectChannel(String channelType, ImChannelCredentialDTO credentials) {
        try {
            return channelConnectionClient.connect(channelType, credentials);
        } catch (ImBusinessException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ImChannelConnectFailedException(e.getMessage());
        }
    }

    /**
     * Stored credentials are decoded and then masked, so callers get every credential field except
     * the channel's secret.
     */
    private ImBotBindingDTO toBotBindingDTO(ImBotBindingEntity entity) {
        return ImBotBindingDTO.builder()
                .bindingId(entity.getId())
                .channelType(entity.getChannelType())
                .botId(entity.getBotId())
                .agentId(entity.getAgentId())
                .credentials(maskCredentials(
                        entity.getChannelType(),
                        credentialCodec.deserialize(entity.getChannelType(), entity.getCredentialsJson())
                ))
                .build();
    }

    /**
     * Fills in a masked secret from the existing binding's stored credentials. Unmasked
     * credentials are returned as they are, and a stored secret that is blank or cannot be read
     * raises ImValidationException.
     */
    private ImChannelCredentialDTO resolveMaskedCredentials(String channelType,
                                                            ImChannelCredentialDTO credentials,
                                                            ImBotBindingEntity existing) {
        if (credentials == null) {
            return null;
        }
        if (!CREDENTIAL_SECRET_MASK.equals(credentials.resolveSecretByChannel(channelType))) {
            return credentials;
        }
        if (existing == null) {
            throw new ImBotBindingNotFoundException();
        }
        ImChannelCredentialDTO existingCredentials = credentialCodec.deserialize(
                existing.getChannelType(),
                existing.getCredentialsJson()
        );
        String existingSecret = requireText(
                existingCredentials == null ? null : existingCredentials.resolveSecretByChannel(channelType),
                "secret can not be blank"
        );
        return replaceSecret(channelType, credentials, existingSecret);
    }

    /**
     * A blank secret is left as it is and not masked, so callers can tell an unset secret from a
     * stored one.
     */
    private ImChannelCredentialDTO maskCredentials(String channelType, ImChannelCredentialDTO credentials) {
        if (credentials == null || isBlank(credentials.resolveSecretByChannel(channelType))) {
            return credentials;
        }
        return replaceSecret(channelType, credentials, CREDENTIAL_SECRET_MASK);
    }

    /**
     * Builds a copy with every credential field, then overwrites the one secret field the channel
     * type uses.
     */
    private ImChannelCredentialDTO replaceSecret(String channelType,
                                                 ImChannelCredentialDTO credentials,
                                                 String secret) {
        ImChannelCredentialDTO.ImChannelCredentialDTOBuilder builder = ImChannelCredentialDTO.builder()
                .botId(credentials.getBotId())
                .botSecret(credentials.getBotSecret())
                .appId(credentials.getAppId())
                .appSecret(credentials.getAppSecret())
                .clientId(credentials.getClientId())
                .clientSecret(credentials.getClientSecret())
                .robotCode(credentials.getRobotCode())
                .aiCardTemplateId(credentials.getAiCardTemplateId())
                .tenantId(credentials.getTenantId())
                .botToken(credentials.getBotToken())
                .webhookSecret(credentials.getWebhookSecret())
                .apiBaseUrl(credentials.getApiBaseUrl())
                .botUsername(credentials.getBotUsername());
        switch (ImChannelType.fromValue(channelType)) {
            case WECOM:
                return builder.botSecret(secret).build();
            case FEISHU:
            // FEISHU and TEAMS both keep their secret in appSecret.
            case TEAMS:
                return builder.appSecret(secret).build();
            case TELEGRAM:
                return builder.botToken(secret).build();
            case DINGTALK:
                return builder.clientSecret(secret).build();
            // Any other channel type gets an unchanged copy, because no secret field is known for
            // it.
            default:
                return builder.build();
        }
    }

    /**
     * Maps the display fields and status only; the entity id and timestamps are not exposed.
     */
    private ImUserMappingDTO toUserMappingDTO(ImAccountMappingEntity entity) {
        return ImUserMappingDTO.builder()
                .channelType(entity.getChannelType())
                .externalIdentity(entity.getExternalIdentity())
                .externalDisplayName(entity.getExternalDisplayName())
                .doraUserName(entity.getDoraUserName())
                .status(entity.getStatus())
                .build();
    }

    /**
     * Null credentials are rejected here with their own message; otherwise the channel's bot id
     * must be non-blank after trimming.
     */
    private String requireBotId(String channelType, ImChannelCredentialDTO credentials) {
        if (credentials == null) {
            throw new ImValidationException("机器人标识不能为空");
        }
        return requireText(credentials.resolveBotIdByChannel(channelType), "botId can not be blank");
    }

    /**
     * Returns the trimmed value. Null, empty or whitespace-only input throws ImValidationException
     * with the given message.
     */
    private String requireText(String value, String message) {
        String normalizedValue = normalizeText(value);
        if (isBlank(normalizedValue)) {
            throw new ImValidationException(message);
        }
        return normalizedValue;
    }

    /**
     * Trims without any blank check, so null stays null and whitespace becomes an empty string.
     */
    private String normalizeText(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw badRequest(...) and
     * the compiler sees the branch end.
     */
    private RuntimeException badRequest(String message) {
        return new ImValidationException(message);
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True only when the config exists and all four values are non-blank.
     */
    private boolean isWecomUseridResolverConfigured(ImWecomUseridResolverConfig config) {
        return config != null
                && !isBlank(config.getCorpId())
                && !isBlank(config.getCorpSecret())
                && !isBlank(config.getToken())
                && !isBlank(config.getEncodingAesKey());
    }

    private String buildSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Skips a null binding or a blank connection id without error; unbindBotBinding instead
     * requires a connection id.
     */
    private void disconnectExistingBinding(ImBotBindingEntity binding) {
        if (binding == null || isBlank(binding.getConnectionId())) {
            return;
        }
        channelConnectionClient.disconnect(binding.getConnectionId());
    }

    /**
     * True when a binding holds the target bot and it is a different record from the agent's
     * binding. For example, agent A on bot B with bot B held by agent C gives true; agent A
     * already on bot B gives false.
     */
    private boolean shouldDisconnectBotBinding(ImBotBindingEntity existingByAgent, ImBotBindingEntity existingByBot) {
        if (existingByBot == null) {
            return false;
        }
        if (existingByAgent == null) {
            return true;
        }
        return !existingByBot.getId().equals(existingByAgent.getId());
    }

    private void cleanupExistingBindings(String channelType,
                                        String botId,
                                        String agentId,
                                        ImBotBindingEntity existingByAgent,
                                        ImBotBindingEntity existingByBot) {
        // The agent's old binding is removed by agent id, whichever bot it held.
        if (existingByAgent != null) {
            botBindingRepo.removeByAgentId(channelType, agentId);
        }
        // The bot's binding is removed separately only when it is a different record; otherwise
        // the line above has already removed it.
        if (existingByBot != null
                && (existingByAgent == null || !existingByBot.getId().equals(existingByAgent.getId()))) {
            botBindingRepo.removeByBotId(channelType, botId);
        }
    }

    private void cleanupExistingSessionMappings(String channelType,
                                                String agentId,
                                                ImBotBindingEntity existingByAgent,
                                                ImBotBindingEntity existingByBot) {
        // The set keeps the first-seen order and drops duplicates, so an agent that appears as
        // both the new and the old owner is cleaned only once.
        Set<String> affectedAgentIds = new LinkedHashSet<>();
        if (!isBlank(agentId)) {
            affectedAgentIds.add(agentId);
        }
        if (existingByAgent != null && !isBlank(existingByAgent.getAgentId())) {
            affectedAgentIds.add(existingByAgent.getAgentId());
        }
        if (existingByBot != null && !isBlank(existingByBot.getAgentId())) {
            affectedAgentIds.add(existingByBot.getAgentId());
        }
        for (String affectedAgentId : affectedAgentIds) {
            cleanupSessionsAndMappings(channelType, affectedAgentId, "bot binding update");
        }
    }

    /**
     * Blank channel or agent makes this a no-op. Otherwise each mapped Dora session is deleted as
     * far as possible, and then all of the agent's session mappings on the channel are removed
     * whether or not those deletions succeeded.
     */
    private void cleanupSessionsAndMappings(String channelType, String agentId, String reason) {
        if (isBlank(channelType) || isBlank(agentId)) {
            return;
        }
        List<ImSessionMappingEntity> mappings = sessionMappingRepo.findByAgentIdAndChannelType(agentId, channelType);
        if (mappings != null && !mappings.isEmpty()) {
            // The service is looked up once for the whole loop; if that fails it is null, and
            // every deletion below is skipped.
            DoraSessionService doraSessionService = getDoraSessionService();
            for (ImSessionMappingEntity mapping : mappings) {
                deleteDoraSession(mapping, doraSessionService, reason);
            }
        }
        FineLoggerFactory.getLogger().info(
                "Remove im session mappings after {}, channelType={}, agentId={}",
                reason,
                channelType,
                agentId
        );
        // Runs even when no mappings were found, so the repository is always asked to clear this
        // agent and channel.
        sessionMappingRepo.removeByAgentIdAndChannelType(agentId, channelType);
    }

    /**
     * Returns null instead of throwing so that a lookup failure does not block removal of the
     * session mappings.
     */
    private DoraSessionService getDoraSessionService() {
        try {
            return ConversationContext.getBean(DoraSessionService.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get dora session service failed when cleaning im sessions", e);
            return null;
        }
    }

    /**
     * Mappings without a session id or user name are skipped, as is every mapping when no service
     * is available.
     */
    private void deleteDoraSession(ImSessionMappingEntity mapping, DoraSessionService doraSessionService, String reason) {
        if (mapping == null
                || doraSessionService == null
                || isBlank(mapping.getSessionId())
                || isBlank(mapping.getDoraUserName())) {
            return;
        }
        try {
            // The session is deleted as the Dora user who owns the mapping, using the trimmed user
            // name.
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserName(
                    mapping.getDoraUserName().trim()
            );
            doraSessionService.deleteSession(mapping.getSessionId().trim(), userAuthority);
            FineLoggerFactory.getLogger().info(
                    "Delete im dora session after {}, sessionId={}, channelType={}, agentId={}",
                    reason,
                    mapping.getSessionId(),
                    mapping.getChannelType(),
                    mapping.getAgentId()
            );
        } catch (Exception e) {
            // Failures are logged and swallowed so that the remaining sessions and the mapping
            // removal still run.
            FineLoggerFactory.getLogger().error(
                    "Delete im dora session failed, sessionId={}, channelType={}, agentId={}",
                    mapping.getSessionId(),
                    mapping.getChannelType(),
                    mapping.getAgentId(),
                    e
            );
        }
    }
}

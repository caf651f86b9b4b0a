/*
 * Manages three kinds of link in the IM integration: a Dora agent to a channel bot (with a live
 * gateway connection), an external IM identity to a Dora user, and a Dora user plus agent plus
 * channel to a session id. It also reads and saves the global WeCom, Feishu and DingTalk app
 * settings. Bot bindings follow one order: validate, disconnect the old connection through
 * channelConnectionClient, connect, then store the connection id with credentials serialized by
 * credentialCodec. Bot-binding and Feishu/DingTalk responses replace secrets with a fixed mask,
 * and a save that echoes that mask back reuses the stored secret. Every string input goes through
 * requireText/normalizeText, which trims it and rejects blanks with ImValidationException.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationFindUserService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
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
import com.solberix.plugin.dora.im.exception.ImCredentialInvalidException;
import com.solberix.plugin.dora.im.exception.ImUserMappingNotFoundException;
import com.solberix.plugin.dora.im.exception.ImValidationException;
import com.solberix.plugin.dora.im.repository.ImAccountMappingRepo;
import com.solberix.plugin.dora.im.repository.ImBotBindingRepo;
import com.solberix.plugin.dora.im.repository.ImSessionMappingRepo;
import com.solberix.plugin.dora.im.service.ImBindingService;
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
import com.solberix.plugin.dora.im.service.dto.ImWecomUseridResolverConfigDTO;
import com.solberix.plugin.dora.im.service.support.FineImDoraSessionSyncHelper;
import com.solberix.plugin.dora.im.service.support.ImChannelConnectionClient;
import com.solberix.plugin.dora.im.service.support.ImChannelCredentialCodec;
import com.solberix.plugin.dora.im.service.support.ImDingtalkUserClient;
import com.solberix.plugin.dora.im.service.support.ImFeishuUserClient;
import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.impl.user.UserPageQueryBasicParam;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * IM 绑定 service 实现
 */
@AutoBind
public class FineImBindingService implements ImBindingService {

    /**
     * Page size for each user page request in listManagedVisibleUserNames. For example, a reported
     * total of 120 users takes pages 1, 2 and 3 before the collected count reaches the total.
     */
    private static final int USER_PAGE_SIZE = 50;
    /**
     * Shared validation message, because nearly every public method validates channelType first.
     */
    private static final String CHANNEL_TYPE_REQUIRED_MESSAGE = "channelType can not be blank";

    /**
     * The three repositories hold bot bindings, account mappings and session mappings. Each one is
     * keyed by the normalized (trimmed) channel type, so callers must pass the same normalized
     * values used at save time.
     */
    private final ImAccountMappingRepo accountMappingRepo;
    private final ImBotBindingRepo botBindingRepo;
    private final ImSessionMappingRepo sessionMappingRepo;
    /**
     * Gateway client used for connect, disconnect, health checks, gateway and webhook
     * configuration, and the WeCom resolver sync.
     */
    private final ImChannelConnectionClient channelConnectionClient;
    /**
     * Converts credentials to and from the JSON stored on each binding row. Unlike the other
     * collaborators it isn't injected; each constructor creates its own instance.
     */
    private final ImChannelCredentialCodec credentialCodec;
    /**
     * Supplies the paged user queries behind listManagedVisibleUserNames.
     */
    private final ConversationFindUserService conversationFindUserService;

    /**
     * Resolves every injected collaborator from ConversationContext when the object is built, so
     * those beans must already be registered by then.
     */
    public FineImBindingService() {
        this(
                ConversationContext.getBean(ImAccountMappingRepo.class),
                ConversationContext.getBean(ImBotBindingRepo.class),
                ConversationContext.getBean(ImSessionMappingRepo.class),
                ConversationContext.getBean(ImChannelConnectionClient.class),
                ConversationContext.getBean(ConversationFindUserService.class)
        );
    }

    /**
     * Takes collaborators directly. The credential codec isn't a parameter and is always created
     * here.
     */
    public FineImBindingService(
            ImAccountMappingRepo accountMappingRepo,
            ImBotBindingRepo botBindingRepo,
            ImSessionMappingRepo sessionMappingRepo,
            ImChannelConnectionClient channelConnectionClient,
            ConversationFindUserService conversationFindUserService
    ) {
        this.accountMappingRepo = accountMappingRepo;
        this.botBindingRepo = botBindingRepo;
        this.sessionMappingRepo = sessionMappingRepo;
        this.channelConnectionClient = channelConnectionClient;
        this.credentialCodec = new ImChannelCredentialCodec();
        this.conversationFindUserService = conversationFindUserService;
    }

    /**
     * 绑定机器人和 IM 通道
     *
     * @param channelType 渠道类型
     * @param credentials 凭证信息
     * @param agentId     Dora 智能体 id
     */
    @Override
    public void bindBotBinding(String channelType, ImChannelCredentialDTO credentials, String agentId) {
        // The channel type is normalized first because requireBotId uses it to decide which
        // credential field holds the bot id.
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedBotId = requireBotId(normalizedChannelType, credentials);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        // Fails only when the bot is bound to a different agent. Binding the same bot to the same
        // agent again passes and counts as a reconnect.
        validateBotBindingConflict(normalizedChannelType, normalizedBotId, normalizedAgentId);
        // After the conflict check, any existing row for this bot belongs to the same agent. Its
        // old gateway connection is closed so a rebind does not leave the earlier connection open.
        disconnectExistingBinding(botBindingRepo.findByBotId(normalizedChannelType, normalizedBotId));

        // The connection is opened before the row is saved, so a failed connect stores nothing. By
        // this point, however, the previous connection has already been closed.
        ImChannelConnectionDTO connection = connectChannel(normalizedChannelType, credentials);
        // The stored row keeps the gateway connection id, which must be non-blank, and the
        // credentials as JSON. A blank id throws after the connection has already been opened.
        botBindingRepo.save(
                normalizedChannelType,
                normalizedBotId,
                normalizedAgentId,
                requireText(connection.getConnectionId(), "connectionId can not be blank"),
                credentialCodec.serialize(normalizedChannelType, credentials)
        );
    }

    /**
     * 更新机器人绑定信息。
     * <p>
     * 1. 若前端回显的是掩码密钥，则沿用数据库中的旧密钥；
     * 2. 先断开旧连接，并删除旧绑定数据；
     * 3. 连接保存成功后，再清理旧会话缓存与映射。
     *
     * @param channelType 渠道类型。
     * @param credentials 渠道凭证。
     * @param agentId     Dora 智能体 ID。
     */
    @Override
    public void updateBotBinding(String channelType, ImChannelCredentialDTO credentials, String agentId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        // The agent's current binding is read first, because a masked secret in the request is
        // filled in from this row's stored credentials.
        ImBotBindingEntity existingByAgent = botBindingRepo.findByAgentId(normalizedChannelType, normalizedAgentId);
        // When the channel's secret equals the mask and the agent has no binding, this throws
        // ImBotBindingNotFoundException. Otherwise the credentials are returned unchanged or with
        // the stored secret restored.
        ImChannelCredentialDTO resolvedCredentials = resolveMaskedCredentials(normalizedChannelType, credentials, existingByAgent);
        // The bot id comes from the resolved credentials, which may name a different bot than the
        // agent currently holds.
        String normalizedBotId = requireBotId(normalizedChannelType, resolvedCredentials);
        // This is the row currently holding the requested bot, which may belong to another agent.
        // Unlike bindBotBinding, no conflict check is made here, so that other binding is
        // disconnected and removed below.
        ImBotBindingEntity existingByBot = botBindingRepo.findByBotId(normalizedChannelType, normalizedBotId);

        // Clean up stale bindings before reconnecting the channel.
        disconnectExistingBinding(existingByAgent);
        // The bot's binding is disconnected only when it is a different row. Example: agent A
        // already holds bot X, both lookups return the same row, and only the disconnect above
        // runs.
        if (shouldDisconnectBotBinding(existingByAgent, existingByBot)) {
            disconnectExistingBinding(existingByBot);
        }

        // Old rows are removed before the new one is saved, so neither the agent nor the bot ends
        // up with two binding rows.
        cleanupExistingBindings(normalizedChannelType, normalizedBotId, normalizedAgentId, existingByAgent, existingByBot);

        // Connect before saving the new binding.
        ImChannelConnectionDTO connection = connectChannel(normalizedChannelType, resolvedCredentials);
        // The saved row carries the resolved secret, never the mask, because
        // resolveMaskedCredentials already swapped it.
        botBindingRepo.save(
                normalizedChannelType,
                normalizedBotId,
                normalizedAgentId,
                requireText(connection.getConnectionId(), "connectionId can not be blank"),
                credentialCodec.serialize(normalizedChannelType, resolvedCredentials)
        );

        // Session mappings are runtime state, so clear them after the binding has been successfully refreshed.
        cleanupExistingSessionMappings(normalizedChannelType, normalizedAgentId, existingByAgent, existingByBot);
    }

    /**
     * 移除机器人绑定信息
     *
     * @param channelType 渠道类型
     * @param agentId     Dora 智能体 id
     */
    @Override
    public void unbindBotBinding(String channelType, String agentId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        // 1. 先查当前绑定，没有就直接返回错误，不要空删。
        ImBotBindingEntity existing = botBindingRepo.findByAgentId(normalizedChannelType, normalizedAgentId);
        if (existing == null) {
            // Unbinding something that isn't bound is an error, whereas the get methods return
            // null for a missing binding.
            throw new ImBotBindingNotFoundException();
        }

        // 2. 获取并校验关联的 connectionId，拿不到就禁止继续解绑，避免断不开的残留连接。
        String connectionId = requireText(existing.getConnectionId(), "connectionId can not be blank");

        // 3. 优先断开 Java 侧长连接。
        channelConnectionClient.disconnect(connectionId);

        // 4. 再删除绑定关系。
        botBindingRepo.removeByAgentId(normalizedChannelType, normalizedAgentId);

        // 5. 解绑后立即把当前 agent/channel 下的会话清掉，并删除对应 Dora 会话壳记录。
        cleanupSessionsAndMappings(normalizedChannelType, normalizedAgentId, "bot unbind");
    }

    /**
     * 根据机器人 id 查询绑定
     *
     * @param channelType 渠道类型
     * @param botId       渠道机器人id
     * @return 返回查询到的机器人
     */
    @Override
    public ImBotBindingDTO getBotBindingByBotId(String channelType, String botId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedBotId = requireText(botId, "botId can not be blank");
        // Returns null instead of throwing when the bot has no binding.
        ImBotBindingEntity entity = botBindingRepo.findByBotId(normalizedChannelType, normalizedBotId);
        if (entity == null) {
            return null;
        }
        // Credentials are masked on the way out, so the stored secret is never part of the DTO.
        return toBotBindingDTO(entity);
    }

    /**
     * 根據智能體 ID 查詢智能體與 IM 的綁定。
     *
     * @param channelType 渠道類型。
     * @param agentId     Dora 智能體 ID。
     * @return 返回查詢到的bot綁定。
     */
    @Override
    public ImBotBindingDTO getBotBindingByAgentId(String channelType, String agentId) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        // Same lookup as by bot id, but keyed by agent. The result is masked, and null is returned
        // when nothing is bound.
        ImBotBindingEntity entity = botBindingRepo.findByAgentId(normalizedChannelType, normalizedAgentId);
        if (entity == null) {
            return null;
        }
        return toBotBindingDTO(entity);
    }

    /**
     * 根據智能體 ID 查詢智能體與 IM 的連接狀態。
     *
     * @param channelType 渠道類型。
     * @param agentId     Dora 智能體 ID。
     * @return 返回查詢到的連接狀態。
     */
    @Override
    public ImChannelConnectionHealthDTO getBotConnectionHealthByAgentId(String channelType, String agentId) {
        // 1. 先做参数校验，避免无效请求也去访问插件 Java 接口。
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");

        // 2. 根据当前智能体查数据库里的绑定关系。
        ImBotBindingEntity entity = botBindingRepo.findByAgentId(normalizedChannelType, normalizedAgentId);

        // 3. 智能体尚未配置 IM 渠道时，直接返回明确业务错误。
        if (entity == null) {
            throw new ImBotBindingNotFoundException();
        }

        // 4. 校验并获取绑定行缓存的长连接 ID，避免空值继续向下游访问。
        String connectionId = requireText(entity.getConnectionId(), "connectionId can not be blank");

        // 5. 调 Java IM 能力标准接口实时查询当前平台在线状态。
        return channelConnectionClient.health(connectionId);
    }

    /**
     * 新建或替换渠道身份和 Dora 用户的映射
     *
     * @param channelType         渠道类型
     * @param externalIdentity    外部身份信息
     * @param externalDisplayName 外部展示名称
     * @param doraUserName        Dora 用户名称
     */
    @Override
    public void bindUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        // The display name is optional: it is only trimmed and may stay null or empty.
        String normalizedExternalDisplayName = normalizeText(externalDisplayName);
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        long now = System.currentTimeMillis();

        // A fresh entity with a new UUID is built on every call. No conflict check is made here,
        // unlike updateUserMapping; how existing rows are replaced is left to replaceUserMapping.
        ImAccountMappingEntity entity = new ImAccountMappingEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setChannelType(normalizedChannelType);
        entity.setExternalIdentity(normalizedExternalIdentity);
        entity.setExternalDisplayName(normalizedExternalDisplayName);
        entity.setDoraUserName(normalizedDoraUserName);
        // New mappings always start as ACTIVE.
        entity.setStatus("ACTIVE");
        // Created and updated times share one timestamp, so a new mapping has equal values.
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        accountMappingRepo.replaceUserMapping(entity);
    }

    /**
     * 更新单条用户映射。
     * <p>
     * 该接口不是“新增或覆盖”语义，而是严格要求目标映射必须已经存在。
     * 这样可以把“新增绑定”和“修改已存在绑定”两个场景清晰分开。
     *
     * @param channelType         渠道类型。
     * @param externalIdentity    外部身份标识，作为修改定位键。
     * @param externalDisplayName 外部展示名称，允许为空。
     * @param doraUserName        Dora 用户名，必填。
     */
    @Override
    public void updateUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        String normalizedExternalDisplayName = normalizeText(externalDisplayName);
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        // Updating requires an existing mapping for this channel and identity; a missing one
        // throws ImUserMappingNotFoundException.
        ImAccountMappingEntity entity = accountMappingRepo.findByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
        if (entity == null) {
            throw new ImUserMappingNotFoundException();
        }
        validateAccountMappingConflicts(normalizedChannelType, normalizedExternalIdentity, normalizedDoraUserName);
        // Only the display name, the Dora user, the status and the update time change. The id and
        // creation time are kept.
        entity.setExternalDisplayName(normalizedExternalDisplayName);
        entity.setDoraUserName(normalizedDoraUserName);
        // Saving through update always sets the status back to ACTIVE, whatever it was before.
        entity.setStatus("ACTIVE");
        entity.setUpdatedAt(System.currentTimeMillis());
        accountMappingRepo.save(entity);
    }

    /**
     * 删除单条用户映射
     *
     * @param channelType      渠道类型
     * @param externalIdentity 外部身份信息
     * @param doraUserName     Dora 用户名称
     */
    @Override
    public void unbindUserMapping(String channelType, String externalIdentity, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        // Both keys are optional on their own, but at least one must be non-blank.
        String normalizedExternalIdentity = normalizeText(externalIdentity);
        String normalizedDoraUserName = normalizeText(doraUserName);
        if (isBlank(normalizedExternalIdentity) && isBlank(normalizedDoraUserName)) {
            throw badRequest("外部身份标识或 Dora 用户名不能为空");
        }

        // The external identity wins when both keys are given. Example: identity "u1" and user
        // "alice" removes the mapping for "u1", and "alice" is ignored.
        if (isBlank(normalizedExternalIdentity)) {
            unbindUserMappingByDoraUserName(normalizedChannelType, normalizedDoraUserName);
            return;
        }

        // The lookup comes before the delete so a missing mapping raises
        // ImUserMappingNotFoundException instead of silently removing nothing.
        ImAccountMappingEntity entity = accountMappingRepo.findByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
        if (entity == null) {
            throw new ImUserMappingNotFoundException();
        }
        accountMappingRepo.removeByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
    }

    /**
     * 根據渠道類型和外部身份信息從DB獲取用戶綁定。
     *
     * @param channelType 渠道類型
     * @param externalIdentity 外部身份信息
     */
    @Override
    public ImUserMappingDTO getUserMappingByExternalIdentity(String channelType, String externalIdentity) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedExternalIdentity = requireText(externalIdentity, "externalIdentity can not be blank");
        // Returns null when the identity has no mapping in this channel.
        ImAccountMappingEntity entity = accountMappingRepo.findByExternalIdentity(normalizedChannelType, normalizedExternalIdentity);
        if (entity == null) {
            return null;
        }
        return toUserMappingDTO(entity);
    }

    /**
     * 根據 Dora 用戶名和渠道類型查找綁定。
     *
     * @param channelType 渠道類型。
     * @param doraUserName Dora 用戶名。
     */
    @Override
    public ImUserMappingDTO getUserMappingByDoraUserName(String channelType, String doraUserName) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        // Lookup by the Dora user within the channel; null when absent.
        ImAccountMappingEntity entity = accountMappingRepo.findByDoraUserName(normalizedChannelType, normalizedDoraUserName);
        if (entity == null) {
            return null;
        }
        return toUserMappingDTO(entity);
    }

    /**
     * 根據渠道類型列出當前渠道下的用戶映射。
     *
     * @param channelType 渠道類型
     */
    @Override
    public List<ImUserMappingDTO> listUserMappings(String channelType) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        // Null entries from the repository are skipped, so the result may be shorter than the
        // stored list.
        List<ImAccountMappingEntity> entities = accountMappingRepo.listByChannelType(normalizedChannelType);
        List<ImUserMappingDTO> result = new ArrayList<ImUserMappingDTO>();
        for (ImAccountMappingEntity entity : entities) {
            if (entity != null) {
                result.add(toUserMappingDTO(entity));
            }
        }
        return result;
    }

    /**
     * 清空當前渠道下的用戶綁定的值
     *
     * @param channelType 渠道類型
     */
    @Override
    public void clearUserMappings(String channelType) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        // Removes every account mapping of the channel in one call. Session mappings and bot
        // bindings are left untouched.
        accountMappingRepo.removeByChannelType(normalizedChannelType);
    }

    /**
     * 一次批量绑定多个用户映射
     *
     * @param channelType 渠道类型
     * @param items 对象集合
     */
    @Override
    public ImUserMappingBatchBindResultDTO batchBindUserMapping(String channelType, List<ImUserMappingBatchBindItemDTO> items) {
        String normalizedChannelType = requireText(channelType, CHANNEL_TYPE_REQUIRED_MESSAGE);
        // A null or empty list is rejected outright rather than returning a result with zero
        // counts.
        if (items == null || items.isEmpty()) {
            throw badRequest("批量绑定条目不能为空");
        }
        List<ImUserMappingDTO> successItems = new ArrayList<ImUserMappingDTO>();
        List<ImUserMappingBatchBindResultDTO.FailItem> failItems = new ArrayList<ImUserMappingBatchBindResultDTO.FailItem>();
        // Each item is saved on its own. A failing item is recorded and the loop continues, and
        // items saved earlier stay saved.
        for (ImUserMappingBatchBindItemDTO item : items) {
            // A null item yields null fields. saveUserMapping then rejects it, and it lands in a
            // catch block with a null external identity.
            String externalIdentity = item == null ? null : item.getExternalIdentity();
            String externalDisplayName = item == null ? null : item.getExternalDisplayName();
            String doraUserName = item == null ? null : item.getDoraUserName();
            try {
                // saveUserMapping re-validates every field, so blank identities or user names
                // become failed items here.
                successItems.add(saveUserMapping(normalizedChannelType, externalIdentity, externalDisplayName, doraUserName));
            } catch (ImBusinessException e) {
                // 批量场景下，参数或业务冲突属于预期失败，不应该按系统异常记录错误日志。
                FineLoggerFactory.getLogger().info("Batch bind user mapping item rejected, channelType={}, externalIdentity={}, errorCode={}",
                        normalizedChannelType, externalIdentity, e.getErrorCode());
                // An expected rejection is logged at info level and reported with the exception
                // message as the reason.
                failItems.add(ImUserMappingBatchBindResultDTO.FailItem.builder()
                        .externalIdentity(externalIdentity)
                        .doraUserName(doraUserName)
                        .reason(e.getMessage())
                        .build());
            } catch (RuntimeException e) {
                // Unexpected runtime failures are logged as errors with the stack trace but still
                // become failed items instead of aborting the batch.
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
        // The counts are the sizes of the two lists. Example: 5 items with 2 blank user names
        // gives successCount 3 and failCount 2.
        return ImUserMappingBatchBindResultDTO.builder()
                .successCount(successItems.size())
                .failCount(failItems.size())
                .successItems(successItems)
                .failItems(failItems)
                .build();
    }

    /**
     * 根據用戶權限獲取Dora可見的用戶名。
     *
     * @param userAuthority dora用戶身份信息
     */
    @Override
    public List<String> listManagedVisibleUserNames(UserAuthority userAuthority) {
        if (userAuthority == null) {
            throw badRequest("用户权限不能为空");
        }
        // Sorting by userAlias keeps page order stable between requests, so consecutive pages do
        // not overlap or skip users.
        QueryCondition queryCondition = new QueryConditionImpl().addSort("userAlias");
        // The linked set removes duplicate names and keeps the order in which pages returned them.
        Set<String> userNames = new LinkedHashSet<String>();
        int pageNo = 1;
        // Starting at Long.MAX_VALUE guarantees that the first page is always requested.
        long totalCount = Long.MAX_VALUE;
        // The loop compares distinct non-blank names collected with the reported total. If some
        // users are blank or repeated, the count never reaches the total, and only an empty page
        // ends the loop.
        while (userNames.size() < totalCount) {
            DataList<User> pageUsers = fetchManagedVisibleUsers(userAuthority, pageNo, queryCondition);
            // An empty or missing page ends paging even if the reported total hasn't been reached.
            if (pageUsers == null || pageUsers.getList() == null || pageUsers.getList().isEmpty()) {
                break;
            }
            // The total is refreshed from every page, so a total that changes between requests
            // moves the stopping point.
            totalCount = pageUsers.getTotalCount();
            for (User user : pageUsers.getList()) {
                if (user != null && !isBlank(user.getUserName())) {
                    userNames.add(user.getUserName());
                }
            }
            // Page numbers start at 1 and advance by one per request.
            pageNo++;
        }
        return new ArrayList<String>(userNames);
    }

    /**
     * 按指定 Dora 用户、Dora 智能体和当前已配置的 IM 渠道列表查询或创建会话列表。
     *
     * @param doraUserName Dora 用户名
     * @param agentId      Dora 智能体 ID
     * @return 返回当前用户在所有IM渠道的会话id。
     */
    @Override
    public List<ImSessionDTO> listOrCreateImSessions(String doraUserName, String agentId) {
        String normalizedDoraUserName = requireText(doraUserName, "doraUserName can not be blank");
        String normalizedAgentId = requireText(agentId, "agentId can not be blank");
        // Loads the agent's bindings across all channel types. An agent with none gets an empty
        // list without any session being created.
        List<ImBotBindingEntity> bindings = botBindingRepo.listByAgentId(normalizedAgentId);
        if (bindings == null || bindings.isEmpty()) {
            return new ArrayList<ImSessionDTO>();
        }
        List<ImSessionDTO> result = new ArrayList<ImSessionDTO>();
        for (ImBotBindingEntity binding : bindings) {
            // Bindings without a usable channel type are skipped and produce no session entry.
            if (binding == null || isBlank(binding.getChannelType())) {
                continue;
            }
            // The trimmed channel type is the key for both the lookup and any new mapping, so it
            // must match the form used when the mapping was saved.
            String channelType = binding.getChannelType().trim();
            ImSessionMappingEntity mapping = sessionMappingRepo.findByDoraUserNameAndAgentIdAndChannelType(
                    normalizedDoraUserName,
                    normalizedAgentId,
                    channelType
            );
            // Mappings are created lazily on first request. Creating one also makes sure a
            // matching Dora session exists.
            if (mapping == null) {
                mapping = createSessionMapping(normalizedDoraUserName, normalizedAgentId, channelType);
            }
            // Returns one entry per usable binding, each carrying the channel type and the session
            // id that is reused on later calls.
            result.add(ImSessionDTO.builder()
                    .channelType(channelType)
                    .sessionId(mapping.getSessionId())
                    .build());
        }
        return result;
    }

    /**
     * 配置 Java IM 网关地址。
     *
     * @param javaImEndpoint 网关真实访问地址。
     * @return 返回网关配置的反馈。
     */
    @Override
    public ImJavaGatewayConfigDTO configJavaGateway(String javaImEndpoint) {
        // Only checks that the endpoint is non-blank (after trimming) before passing it to the
        // gateway client.
        String normalizedJavaImEndpoint = requireText(javaImEndpoint, "javaImEndpoint can not be blank");
        return channelConnectionClient.configJavaGateway(normalizedJavaImEndpoint);
    }

    /**
     * 配置 Telegram 官方 webhook。
     *
     * @param botKey          渠道里的 bot 标识。
     * @param webhookUrl      Telegram 需要访问的回调地址。
     * @param webhookSecret   回调校验密钥。
     * @return 返回最新 webhook 配置。
     */
    @Override
    public ImTelegramWebhookDTO configTelegramWebhook(String botKey, String webhookUrl, String webhookSecret) {
        String normalizedBotKey = requireText(botKey, "botKey can not be blank");
        String normalizedWebhookUrl = requireText(webhookUrl, "webhookUrl can not be blank");
        String normalizedWebhookSecret = requireText(webhookSecret, "webhookSecret can not be blank");
        // All three values are trimmed and required. The call returns the webhook state reported
        // by the client.
        return channelConnectionClient.configTelegramWebhook(normalizedBotKey, normalizedWebhookUrl, normalizedWebhookSecret);
    }

    /**
     * 查询 Telegram webhook 当前配置状态。
     *
     * @param botKey 渠道里的 bot 标识。
     * @return 返回 webhook 当前状态。
     */
    @Override
    public ImTelegramWebhookDTO getTelegramWebhookInfo(String botKey) {
        // Trims and requires the bot key, then returns the client's current webhook state.
        return channelConnectionClient.getTelegramWebhookInfo(requireText(botKey, "botKey can not be blank"));
    }

    /**
     * 查询 WeCom userid 换取 key 的全局配置。
     *
     * @return 返回当前全局配置。
     */
    @Override
    public ImWecomUseridResolverConfigDTO getWecomUseridResolverConfig() {
        // Reads the singleton global config.
        ImWecomUseridResolverConfig config = ImWecomUseridResolverConfig.getInstance();
        // Counts as configured only when corpId, corpSecret, token and encodingAesKey are all
        // non-blank.
        boolean configured = isWecomUseridResolverConfigured(config);
        // Returns the stored fields as they are, together with the computed configured flag.
        return ImWecomUseridResolverConfigDTO.builder()
                .corpId(config.getCorpId())
                .corpSecret(config.getCorpSecret())
                .token(config.getToken())
                .encodingAesKey(config.getEncodingAesKey())
                .configured(configured)
                .build();
    }

    /**
     * 保存 WeCom userid 换取 key 的全局配置。
     *
     * 先同步 AI 侧，成功后再保存本地配置；
     * 凭证无效异常原样抛出，其余异常包装为 IllegalStateException。
     *
     * @param corpId         企业 id。
     * @param corpSecret     应用 secret。
     * @param token          回调 token。
     * @param encodingAesKey 解密 key。
     * @return 返回当前全局配置。
     */
    @Override
    public ImWecomUseridResolverConfigDTO configWecomUseridResolver(String corpId, String corpSecret, String token, String encodingAesKey) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedCorpSecret = requireText(corpSecret, "corpSecret can not be blank");
        String normalizedToken = requireText(token, "token can not be blank");
        String normalizedEncodingAesKey = requireText(encodingAesKey, "encodingAesKey can not be blank");

        try {
            // The remote side is synced first. If it throws, the local config is never updated.
            channelConnectionClient.configWecomUseridResolver(
                    normalizedCorpId,
                    normalizedCorpSecret,
                    normalizedToken,
                    normalizedEncodingAesKey
            );
            // The local config is written only after the remote sync succeeds. If this write
            // fails, the remote side already holds the new values.
            ImWecomUseridResolverConfig.getInstance().update(
                    normalizedCorpId,
                    normalizedCorpSecret,
                    normalizedToken,
                    normalizedEncodingAesKey
            );
            // The response is built from the submitted values, and configured is always true
            // because all four were required.
            return ImWecomUseridResolverConfigDTO.builder()
                    .corpId(normalizedCorpId)
                    .corpSecret(normalizedCorpSecret)
                    .token(normalizedToken)
                    .encodingAesKey(normalizedEncodingAesKey)
                    .configured(true)
                    .build();
        } catch (ImCredentialInvalidException e) {
            // Invalid-credential errors are rethrown unchanged so callers can tell them apart from
            // other failures.
            throw e;
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("WeCom userid resolver config sync failed", e);
            // Every other runtime failure, remote or local, surfaces as IllegalStateException with
            // the original exception as its cause.
            throw new IllegalStateException("Config save failed or AI sync failed", e);
        }
    }

    /**
     * 仅更新企业微信 userid 解析 callback 的 token / aesKey，沿用本地已保存的 corpId / corpSecret。
     *
     * @param token          回调 token。
     * @param encodingAesKey 解密 key。
     * @return 返回保存后的全局配置。
     */
    @Override
    public ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String token, String encodingAesKey) {
        String normalizedToken = requireText(token, "token can not be blank");
        String normalizedEncodingAesKey = requireText(encodingAesKey, "encodingAesKey can not be blank");
        try {
            // Only the token and key are sent remotely. The corp fields stay as already stored.
            channelConnectionClient.saveWecomUseridResolverServerConfig(
                    normalizedToken,
                    normalizedEncodingAesKey
            );
            ImWecomUseridResolverConfig config = ImWecomUseridResolverConfig.getInstance();
            // Keeps the locally stored corpId and corpSecret and replaces only the token and key.
            config.update(
                    config.getCorpId(),
                    config.getCorpSecret(),
                    normalizedToken,
                    normalizedEncodingAesKey
            );
            // Configured is recomputed rather than forced to true, because the stored corp fields
            // may still be blank.
            return ImWecomUseridResolverConfigDTO.builder()
                    .corpId(config.getCorpId())
                    .corpSecret(config.getCorpSecret())
                    .token(normalizedToken)
                    .encodingAesKey(normalizedEncodingAesKey)
                    .configured(isWecomUseridResolverConfigured(config))
                    .build();
        } catch (RuntimeException e) {
            // Unlike configWecomUseridResolver, every runtime failure here, credential errors
            // included, is wrapped in IllegalStateException.
            FineLoggerFactory.getLogger().error("WeCom userid resolver server config sync failed", e);
            throw new IllegalStateException("Config save failed or AI sync failed", e);
        }
    }

    /**
     * 仅测试 WeCom userid 换取 key 凭证，不更新全局配置。
     *
     * @param corpId     企业 id。
     * @param corpSecret 应用 secret。
     */
    @Override
    public void testWecomUseridResolverConfig(String corpId, String corpSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedCorpSecret = requireText(corpSecret, "corpSecret can not be blank");
        // Test only: nothing is written to the global config whatever the outcome.
        channelConnectionClient.testWecomUseridResolverConfig(normalizedCorpId, normalizedCorpSecret);
    }

    /**
     * 查询飞书应用通用身份。
     */
    @Override
    public ImFeishuAppIntegrationConfigDTO getFeishuAppIntegrationConfig() {
        ImFeishuAppIntegrationConfig config = ImFeishuAppIntegrationConfig.getInstance();
        // Both the app id and the secret must be non-blank to count as configured.
        boolean configured = !isBlank(config.getAppId()) && !isBlank(config.getAppSecret());
        return ImFeishuAppIntegrationConfigDTO.builder()
                .appId(config.getAppId())
                .appSecret(maskSecretIfConfigured(configured))
                .configured(configured)
                .build();
    }

    /**
     * 保存飞书应用通用身份，并在校验通过后落全局配置。
     */
    @Override
    public ImFeishuAppIntegrationConfigDTO configFeishuAppIntegration(String appId, String appSecret) {
        String normalizedAppId = requireText(appId, "appId can not be blank");
        // A mask echoed back by the form is swapped for the stored secret, so resubmitting
        // unchanged settings keeps the old secret.
        String normalizedAppSecret = resolveFeishuAppSecret(appSecret);
        // The connection test runs before saving, so credentials that fail the test are never
        // stored.
        testFeishuAppIntegrationConnection(normalizedAppId, normalizedAppSecret);
        ImFeishuAppIntegrationConfig.getInstance().update(normalizedAppId, normalizedAppSecret);
        return ImFeishuAppIntegrationConfigDTO.builder()
                .appId(normalizedAppId)
                .appSecret(maskSecretIfConfigured(true))
                .configured(true)
                .build();
    }

    /**
     * 校验飞书应用连接身份，不会写入 ImAccountMapping。
     */
    private void testFeishuAppIntegrationConnection(String appId, String appSecret) {
        String normalizedAppId = requireText(appId, "appId can not be blank");
        // Resolving again is harmless because the value passed in is already a real secret, not
        // the mask.
        String normalizedAppSecret = resolveFeishuAppSecret(appSecret);
        // The Feishu client bean is looked up on every call, not held as a field.
        ConversationContext.getBean(ImFeishuUserClient.class).testConnection(normalizedAppId, normalizedAppSecret);
    }

    /**
     * 查询钉钉应用通用身份。
     */
    @Override
    public ImDingtalkAppIntegrationConfigDTO getDingtalkAppIntegrationConfig() {
        ImDingtalkAppIntegrationConfig config = ImDingtalkAppIntegrationConfig.getInstance();
        // The corp id, client id and client secret must all be non-blank to count as configured.
        boolean configured = !isBlank(config.getCorpId()) && !isBlank(config.getClientId()) && !isBlank(config.getClientSecret());
        return ImDingtalkAppIntegrationConfigDTO.builder()
                .corpId(config.getCorpId())
                .clientId(config.getClientId())
                .clientSecret(maskSecretIfConfigured(configured))
                .configured(configured)
                .build();
    }

    /**
     * 保存钉钉应用通用身份，并在校验通过后落全局配置。
     */
    @Override
    public ImDingtalkAppIntegrationConfigDTO configDingtalkAppIntegration(String corpId, String clientId, String clientSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedClientId = requireText(clientId, "clientId can not be blank");
        // Same mask handling as Feishu: an echoed mask falls back to the stored client secret.
        String normalizedClientSecret = resolveDingtalkClientSecret(clientSecret);
        // Testing happens first, so failing credentials leave the stored DingTalk config
        // unchanged.
        testDingtalkAppIntegrationConnection(normalizedCorpId, normalizedClientId, normalizedClientSecret);
        ImDingtalkAppIntegrationConfig.getInstance().update(normalizedCorpId, normalizedClientId, normalizedClientSecret);
        return ImDingtalkAppIntegrationConfigDTO.builder()
                .corpId(normalizedCorpId)
                .clientId(normalizedClientId)
                .clientSecret(maskSecretIfConfigured(true))
                .configured(true)
                .build();
    }

    /**
     * 校验钉钉应用连接身份，不会写入 ImAccountMapping。
     */
    private void testDingtalkAppIntegrationConnection(String corpId, String clientId, String clientSecret) {
        String normalizedCorpId = requireText(corpId, "corpId can not be blank");
        String normalizedClientId = requireText(clientId, "clientId can not be blank");
        String normalizedClientSecret = resolveDingtalkClientSecret(clientSecret);
        // The DingTalk client bean is resolved from the context on each call.
        ConversationContext.getBean(ImDingtalkUserClient.class)
                .testConnection(normalizedCorpId, normalizedClientId, normalizedClientSecret);
    }

    /**
     * 已保存的敏感字段统一返回固定长度掩码，避免依据真实密钥长度推断内容。
     */
    private String maskSecretIfConfigured(boolean configured) {
        // This mask literal also appears in resolveFeishuAppSecret, resolveDingtalkClientSecret,
        // resolveMaskedCredentials and maskCredentials. Every copy must stay identical, or an
        // echoed mask would be treated as a new secret.
        return configured ? "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7" : "";
    }

    /**
     * 获取飞书最终用于验证和保存的密钥。
     * 前端如果回显了固定长度掩码，这里回退到服务端已保存的真实值，避免把 mask 当作新密钥校验。
     */
    private String resolveFeishuAppSecret(String appSecret) {
        String normalizedAppSecret = requireText(appSecret, "appSecret can not be blank");
        // Any value other than the exact mask is taken as a newly entered secret.
        if (!"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7".equals(normalizedAppSecret)) {
            return normalizedAppSecret;
        }
        // If the mask comes back but no secret is stored, this throws the same blank-secret error
        // even though the caller sent a value.
        return requireText(ImFeishuAppIntegrationConfig.getInstance().getAppSecret(), "appSecret can not be blank");
    }

    /**
     * 获取钉钉最终用于验证和保存的密钥。
     */
    private String resolveDingtalkClientSecret(String clientSecret) {
        String normalizedClientSecret = requireText(clientSecret, "clientSecret can not be blank");
        // Any value other than the exact mask is taken as a newly entered client secret.
        if (!"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7".equals(normalizedClientSecret)) {
            return normalizedClientSecret;
        }
        // With no stored client secret, an echoed mask fails validation.
        return requireText(ImDingtalkAppIntegrationConfig.getInstance().getClientSecret(), "clientSecret can not be blank");
    }

    /**
     * 根据当前用户角色统一拉取可见用户页。
     *
     * @param userAuthority 当前用户权限信息。
     * @param pageNo        页码，从 1 开始。
     * @param queryCondition 查询条件。
     * @return 返回 Dora 用户分页结果。
     */
    private DataList<User> fetchManagedVisibleUsers(UserAuthority userAuthority, int pageNo, QueryCondition queryCondition) {
        UserPageQueryBasicParam userPageQueryBasicParam = new UserPageQueryBasicParam(pageNo, USER_PAGE_SIZE, "");
        // Admins page through the admin query. Everyone else goes through the common query scoped
        // to their own user id.
        if (userAuthority.isAdmin()) {
            return conversationFindUserService.adminFindPagedUsers(userPageQueryBasicParam, queryCondition);
        }
        return conversationFindUserService.commonFindPagedUsers(
                userAuthority.getUserId(),
                userPageQueryBasicParam,
                queryCondition
        );
    }

    /**
     * 构造并落库账号映射，同时返回落库后的映射结果。
     */
    private ImUserMappingDTO saveUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName) {
        // Performs the same validation and entity building as bindUserMapping, but returns the DTO
        // so batch results can list what was saved.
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
        entity.setStatus("ACTIVE");
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        accountMappingRepo.replaceUserMapping(entity);
        // The DTO is built from the in-memory entity, not re-read from the repository.
        return toUserMappingDTO(entity);
    }

    /**
     * 按 Dora 用户名删除映射。
     */
    private void unbindUserMappingByDoraUserName(String channelType, String doraUserName) {
        // The lookup comes first so a missing mapping throws instead of deleting nothing.
        ImAccountMappingEntity entity = accountMappingRepo.findByDoraUserName(channelType, doraUserName);
        if (entity == null) {
            throw new ImUserMappingNotFoundException();
        }
        accountMappingRepo.removeByDoraUserName(channelType, doraUserName);
    }

    /**
     * 持久化并同步新增的会话映射，保证 Dora 侧存在可映射 sessionId。
     */
    private ImSessionMappingEntity createSessionMapping(String doraUserName, String agentId, String channelType) {
        long now = System.currentTimeMillis();
        ImSessionMappingEntity entity = new ImSessionMappingEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setDoraUserName(doraUserName);
        entity.setAgentId(agentId);
        entity.setChannelType(channelType);
        // Each new mapping gets a random UUID session id.
        entity.setSessionId(buildSessionId());
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        // The mapping is saved before the Dora session is ensured. If ensureDoraSession throws,
        // the mapping row stays.
        sessionMappingRepo.save(entity);
        FineImDoraSessionSyncHelper.ensureDoraSession(entity.getSessionId(), doraUserName, agentId);
        return entity;
    }

    /**
     * 校验同一个 botId 在同一 channelType 下只能绑定一个 agentId。
     */
    private void validateBotBindingConflict(String channelType, String botId, String agentId) {
        ImBotBindingEntity byBotId = botBindingRepo.findByBotId(channelType, botId);
        // Allows the same bot to be rebound to its current agent and rejects only a different
        // agent.
        if (byBotId != null && !agentId.equals(byBotId.getAgentId())) {
            throw new ImBotAlreadyBoundException();
        }
    }

    /**
     * 连接 IM 渠道，业务异常原样向上抛，其余运行时异常包装为连接失败异常。
     */
    private ImChannelConnectionDTO connectChannel(String channelType, ImChannelCredentialDTO credentials) {
        try {
            return channelConnectionClient.connect(channelType, credentials);
        } catch (ImBusinessException e) {
            // Business exceptions keep their own type and error code.
            throw e;
        } catch (RuntimeException e) {
            // Other failures become a connect-failed exception; only the original message is
            // carried over.
            throw new ImChannelConnectFailedException(e.getMessage());
        }
    }

    /**
     * 校验外部身份和 Dora 用户映射，保证一对一绑定语义不被破坏。
     */
    private void validateAccountMappingConflicts(String channelType, String externalIdentity, String doraUserName) {
        // Enforces a one-to-one mapping per channel: the identity may not point to another Dora
        // user, and the Dora user may not point to another identity.
        ImAccountMappingEntity byExternalIdentity = accountMappingRepo.findByExternalIdentity(channelType, externalIdentity);
        if (byExternalIdentity != null && !doraUserName.equals(byExternalIdentity.getDoraUserName())) {
            throw badRequest("externalIdentity 已绑定其他 Dora 用户");
        }

        ImAccountMappingEntity byDoraUserName = accountMappingRepo.findByDoraUserName(channelType, doraUserName);
        if (byDoraUserName != null && !externalIdentity.equals(byDoraUserName.getExternalIdentity())) {
            throw badRequest("doraUserName 已绑定其他外部身份标识");
        }
    }

    /**
     * 把 bot 绑定实体转换为 service DTO。
     * <p>
     * 查询、编辑回显等场景必须返回掩码后的凭证，不能把数据库中的真实密钥明文发给前端。
     */
    private ImBotBindingDTO toBotBindingDTO(ImBotBindingEntity entity) {
        // The stored JSON is deserialized and then masked, so callers only see the mask for the
        // channel's secret field.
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
     * 处理前端保存配置时的密钥掩码。
     * <p>
     * 当管理界面回显的是掩码时，说明用户没有主动修改凭证，这里需要沿用数据库中的旧密钥，
     * 避免把掩码本身覆盖进数据库。
     */
    private ImChannelCredentialDTO resolveMaskedCredentials(String channelType, ImChannelCredentialDTO credentials,
                                                            ImBotBindingEntity existing) {
        // Credentials pass through unchanged unless the channel's secret field is exactly the
        // mask. Null credentials also pass through and are rejected later by requireBotId.
        if (credentials == null || !"\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7".equals(credentials.resolveSecretByChannel(channelType))) {
            return credentials;
        }
        // A masked secret needs a stored binding to restore from, so an agent without a binding
        // cannot submit the mask.
        if (existing == null) {
            throw new ImBotBindingNotFoundException();
        }
        ImChannelCredentialDTO existingCredentials = credentialCodec.deserialize(
                existing.getChannelType(),
                existing.getCredentialsJson()
        );
        // The stored credentials must contain a non-blank secret for this channel, or the update
        // fails validation.
        String existingSecret = requireText(
                existingCredentials == null ? null : existingCredentials.resolveSecretByChannel(channelType),
                "secret can not be blank"
        );
        // Only the channel's secret field is restored, and all other submitted fields are kept.
        return replaceSecret(channelType, credentials, existingSecret);
    }

    /**
     * 对返回给前端的 IM 配置密钥做掩码处理。
     * <p>
     * 这里只隐藏当前渠道真正存在的密钥，不破坏原本就为空的字段，避免前端误判为已配置。
     */
    private ImChannelCredentialDTO maskCredentials(String channelType, ImChannelCredentialDTO credentials) {
        // A blank or missing secret is left as is, so an unconfigured field doesn't look filled
        // in.
        if (credentials == null || isBlank(credentials.resolveSecretByChannel(channelType))) {
            return credentials;
        }
        return replaceSecret(channelType, credentials, "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
    }

    /**
     * 按 channelType 只替换当前渠道真正使用的密钥字段。
     * <p>
     * 这样可以避免为了做掩码而误清 Feishu/Teams 等渠道已有的其他凭证字段。
     */
    private ImChannelCredentialDTO replaceSecret(String channelType, ImChannelCredentialDTO credentials, String secret) {
        // Copies every field first, so the switch below only overrides one field on a fresh DTO
        // and never modifies the input.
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
        // Chooses the secret field by channel. Example: for TELEGRAM with the mask, only botToken
        // changes and appSecret and the rest stay as they were.
        switch (ImChannelType.fromValue(channelType)) {
            case WECOM:
                return builder.botSecret(secret).build();
            case FEISHU:
            case TEAMS:
                return builder.appSecret(secret).build();
            case TELEGRAM:
                return builder.botToken(secret).build();
            case DINGTALK:
                return builder.clientSecret(secret).build();
            // Channels without a known secret field get an unchanged copy, and the secret argument
            // is ignored.
            default:
                return builder.build();
        }
    }

    /**
     * 把用户映射实体转换成 service DTO。
     */
    private ImUserMappingDTO toUserMappingDTO(ImAccountMappingEntity entity) {
        // Copies the fields callers need; the entity id and timestamps are left out.
        return ImUserMappingDTO.builder()
                .channelType(entity.getChannelType())
                .externalIdentity(entity.getExternalIdentity())
                .externalDisplayName(entity.getExternalDisplayName())
                .doraUserName(entity.getDoraUserName())
                .status(entity.getStatus())
                .build();
    }

    /**
     * 从渠道凭证中取 botId，并补齐统一校验。
     */
    private String requireBotId(String channelType, ImChannelCredentialDTO credentials) {
        // Null credentials are rejected here because resolveBotIdByChannel would otherwise be
        // called on null.
        if (credentials == null) {
            throw new ImValidationException("机器人标识不能为空");
        }
        // Which field holds the bot id depends on the channel type; the result is then trimmed and
        // required.
        return requireText(credentials.resolveBotIdByChannel(channelType), "botId can not be blank");
    }

    /**
     * 对外部输入做统一的非空校验，并在这里忽略前后空格，避免各个逻辑里重复 trim。
     */
    private String requireText(String value, String message) {
        // Example: "  abc " becomes "abc", while null or "   " throws ImValidationException with
        // the given message.
        String normalizedValue = normalizeText(value);
        if (isBlank(normalizedValue)) {
            throw new ImValidationException(message);
        }
        return normalizedValue;
    }

    /**
     * 统一处理外部输入的空格，后续业务逻辑只需要拿 normalizedXXX 来用。
     */
    private String normalizeText(String value) {
        // Null stays null, so optional fields can be passed on without a separate null check.
        return value == null ? null : value.trim();
    }

    /**
     * 统一构造入参错误，避免各处零散抛普通参数异常。
     */
    private RuntimeException badRequest(String message) {
        // Returns the exception instead of throwing it, so callers write throw badRequest(...) and
        // the compiler sees that the path ends.
        return new ImValidationException(message);
    }

    /**
     * 统一判空逻辑，当前对全空白字符做阻断。
     */
    private boolean isBlank(String value) {
        // Whitespace-only strings count as blank, matching requireText.
        return value == null || value.trim().isEmpty();
    }

    /**
     * 判断企业微信 userid 换取 key 配置是否可用。
     *
     * @param config 当前全局配置。
     * @return 可用则返回 true。
     */
    private boolean isWecomUseridResolverConfigured(ImWecomUseridResolverConfig config) {
        // A null config counts as not configured, as does any blank field among the four.
        return config != null
                && !isBlank(config.getCorpId())
                && !isBlank(config.getCorpSecret())
                && !isBlank(config.getToken())
                && !isBlank(config.getEncodingAesKey());
    }

    /**
     * A fresh random UUID per call; no check against existing session ids is made.
     */
    private String buildSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 断开当前绑定关联的长连接，避免替换绑定关系时残留旧连接。
     */
    private void disconnectExistingBinding(ImBotBindingEntity binding) {
        // Bindings without a connection id are skipped, so a half-written row doesn't cause a
        // disconnect call with a blank id.
        if (binding != null && !isBlank(binding.getConnectionId())) {
            channelConnectionClient.disconnect(binding.getConnectionId());
        }
    }

    /**
     * 判断已存在的 bot 是否是另一条需要先清除的绑定。
     */
    private boolean shouldDisconnectBotBinding(ImBotBindingEntity existingByAgent, ImBotBindingEntity existingByBot) {
        // Example: agent A holds X and the update asks for X, so both rows share an id and this
        // returns false. If X belongs to agent B, it returns true.
        if (existingByBot == null) {
            return false;
        }
        if (existingByAgent == null) {
            return true;
        }
        return !existingByBot.getId().equals(existingByAgent.getId());
    }

    /**
     * 保存新绑定前，清理与当前 agent、当前 botId 相关的旧绑定脏数据。
     */
    private void cleanupExistingBindings(String channelType,
                                         String botId,
                                         String agentId,
                                         ImBotBindingEntity existingByAgent,
                                         ImBotBindingEntity existingByBot) {
        // The agent's old row is removed whether it held the same bot or a different one.
        if (existingByAgent != null) {
            botBindingRepo.removeByAgentId(channelType, agentId);
        }

        // The bot's row is removed only when it is a different row, because a shared row was
        // already deleted by agent id above.
        if (existingByBot != null && (existingByAgent == null || !existingByBot.getId().equals(existingByAgent.getId()))) {
            botBindingRepo.removeByBotId(channelType, botId);
        }
    }

    /**
     * 清理受当前更新影响的会话映射，避免 runtime session 缓存继续命中旧绑定。
     */
    private void cleanupExistingSessionMappings(String channelType, String agentId,
                                                ImBotBindingEntity existingByAgent,
                                                ImBotBindingEntity existingByBot) {
        // Collects each agent whose sessions the update affects. The linked set drops duplicates,
        // such as the requested agent and the row found by that agent.
        Set<String> affectedAgentIds = new LinkedHashSet<String>();
        if (!isBlank(agentId)) {
            affectedAgentIds.add(agentId);
        }
        if (existingByAgent != null && !isBlank(existingByAgent.getAgentId())) {
            affectedAgentIds.add(existingByAgent.getAgentId());
        }
        // When the bot was taken from another agent, that agent's sessions on this channel are
        // cleared too. Example: A takes bot X from B, so both A and B are cleared.
        if (existingByBot != null && !isBlank(existingByBot.getAgentId())) {
            affectedAgentIds.add(existingByBot.getAgentId());
        }
        for (String affectedAgentId : affectedAgentIds) {
            cleanupSessionsAndMappings(channelType, affectedAgentId, "bot binding update");
        }
    }

    /**
     * 按 channelType + agentId 批量删除 runtime session，并同步删除 Dora 会话壳记录。
     * <p>
     * 这里必须先查映射，再删映射。
     * 删除 Dora 会话时需要靠 sessionId 和 doraUserName 反查 Dora 会话对象。
     */
    private void cleanupSessionsAndMappings(String channelType, String agentId, String reason) {
        // Blank keys return early and nothing is removed.
        if (isBlank(channelType) || isBlank(agentId)) {
            return;
        }
        // Mappings are read before removal, because deleting each Dora session needs its sessionId
        // and doraUserName.
        List<ImSessionMappingEntity> mappings = sessionMappingRepo.findByAgentIdAndChannelType(agentId, channelType);
        if (mappings != null && !mappings.isEmpty()) {
            // The service is resolved once per batch. If that fails it is null, each session
            // delete is skipped, and the mappings are still removed.
            DoraSessionService doraSessionService = getDoraSessionService();
            for (ImSessionMappingEntity mapping : mappings) {
                deleteDoraSession(mapping, doraSessionService, reason);
            }
        }
        FineLoggerFactory.getLogger().info("Remove im session mappings after {}, channelType={}, agentId={}",
                reason, channelType, agentId);
        // Mappings are removed whatever happened to the individual Dora session deletions.
        sessionMappingRepo.removeByAgentIdAndChannelType(agentId, channelType);
    }

    /**
     * 获取 DoraSessionService，但把解析失败收敛成日志，避免因此阻断 IM 侧清理流程。
     */
    private DoraSessionService getDoraSessionService() {
        try {
            // Failure to resolve the bean is logged and returns null instead of propagating.
            return ConversationContext.getBean(DoraSessionService.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Get dora session service failed when cleaning im sessions", e);
            return null;
        }
    }

    /**
     * 删除单个 Dora 会话对象。
     * <p>
     * 某一条会话删除失败时不要把整轮清理直接打断，后续 mapping/runtime cache 仍然要继续清理。
     */
    private void deleteDoraSession(ImSessionMappingEntity mapping, DoraSessionService doraSessionService, String reason) {
        // Mappings without a session id or user name, or calls without the service, are skipped
        // quietly.
        if (mapping == null || doraSessionService == null
                || isBlank(mapping.getSessionId())
                || isBlank(mapping.getDoraUserName())) {
            return;
        }
        try {
            // Deletion runs as the mapping's own Dora user, built from the trimmed user name.
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserName(mapping.getDoraUserName().trim());
            // The session id is trimmed before the delete, although the log below records it as
            // stored.
            doraSessionService.deleteSession(mapping.getSessionId().trim(), userAuthority);
            FineLoggerFactory.getLogger().info(
                    "Delete im dora session after {}, sessionId={}, channelType={}, agentId={}",
                    reason,
                    mapping.getSessionId(),
                    mapping.getChannelType(),
                    mapping.getAgentId()
            );
        } catch (Exception e) {
            // A failed delete is logged and the loop in cleanupSessionsAndMappings carries on with
            // the remaining mappings.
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

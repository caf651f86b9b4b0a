/*
 * Maps an external conversation to a Dora session id, so repeated calls from the same conversation
 * share one Dora session. The conversation is identified by external user id, channel type,
 * session key and published agent id. The resolve method returns the stored id when a mapping has
 * one, and otherwise generates a new UUID and saves a mapping row. The getter only reads. The list
 * method passes user, channel and agent straight to the repository.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;
import com.solberix.plugin.dora.agent.repository.OpenClawSessionMappingRepo;
import com.solberix.plugin.dora.agent.service.integration.OpenClawSessionMappingService;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.UUID;

/**
 * OpenClaw 会话映射服务实现。
 *
 * <p>根据 {@code externalUserId + channelType + externalSessionKey + publishedAgentId} 复用同一个 Dora
 * sessionId，保证同一逻辑会话下 OpenClaw 多次调用可以串联上下文。
 */
@AutoBind
public class FineOpenClawSessionMappingService implements OpenClawSessionMappingService {
    /**
     * The repository is fetched once, when the instance is constructed.
     */
    private final OpenClawSessionMappingRepo mappingRepo = ConversationContext.getBean(OpenClawSessionMappingRepo.class);

    /**
     * 获取或创建映射。
     *
     * <p>若已有映射则返回已有 Dora 会话；否则创建新 UUID 并持久化。
     */
    @Override
    public String resolveOrCreateDoraSessionId(String externalUserId,
                                               String channelType,
                                               String externalSessionKey,
                                               String publishedAgentId) {
        OpenClawSessionMappingEntity existing = mappingRepo.findByExternalKey(externalUserId, channelType, externalSessionKey, publishedAgentId);
        // A row whose stored session id is blank counts as missing, and a new id is assigned
        // below.
        if (existing != null && StringUtils.isNotBlank(existing.getDoraSessionId())) {
            return existing.getDoraSessionId();
        }
        String doraSessionId = UUID.randomUUID().toString();
        OpenClawSessionMappingEntity entity = new OpenClawSessionMappingEntity();
        // When a row exists with a blank session id, its row id and creation time are kept;
        // otherwise both are new.
        entity.setId(existing == null ? UUID.randomUUID().toString() : existing.getId());
        entity.setExternalUserId(externalUserId);
        entity.setChannelType(channelType);
        entity.setExternalSessionKey(externalSessionKey);
        entity.setPublishedAgentId(publishedAgentId);
        entity.setDoraSessionId(doraSessionId);
        long now = System.currentTimeMillis();
        entity.setCreatedAt(existing == null ? now : existing.getCreatedAt());
        entity.setUpdatedAt(now);
        mappingRepo.save(entity);
        return doraSessionId;
    }

    /**
     * 查询映射中的 Dora 会话 ID。
     */
    @Override
    public String getDoraSessionId(String externalUserId,
                                   String channelType,
                                   String externalSessionKey,
                                   String publishedAgentId) {
        OpenClawSessionMappingEntity existing = mappingRepo.findByExternalKey(externalUserId, channelType, externalSessionKey, publishedAgentId);
        // Returns null when no row exists; unlike resolveOrCreateDoraSessionId it never creates
        // one and may return a blank stored id.
        return existing == null ? null : existing.getDoraSessionId();
    }

    /**
     * Returns the repository's list unchanged, with no filtering or null handling here.
     */
    @Override
    public List<OpenClawSessionMappingEntity> listMappings(String externalUserId, String channelType, String publishedAgentId) {
        return mappingRepo.listByExternalUser(externalUserId, channelType, publishedAgentId);
    }
}

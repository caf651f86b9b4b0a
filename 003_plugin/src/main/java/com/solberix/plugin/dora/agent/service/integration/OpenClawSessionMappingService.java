package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;

import java.util.List;

/**
 * A mapping is identified by the external user id, channel type, external session key and published
 * agent id together.
 * getDoraSessionId only looks up. resolveOrCreateDoraSessionId may also save a new mapping.
 */
public interface OpenClawSessionMappingService {

    /**
     * 将 OpenClaw 外部会话 ID 解析为 dora 内部 session id。
     * 如果映射已存在，直接返回；否则自动创建映射并保存。
     *
     * @param externalUserId OpenClaw 外部用户 ID
     * @param channelType           渠道类型
     * @param externalSessionKey            OpenClaw 客户端传来的会话 key
     * @param publishedAgentId           已发布的 Dora Agent ID
     * @return dora 内部 session id
     */
    String resolveOrCreateDoraSessionId(String externalUserId, String channelType, String externalSessionKey, String publishedAgentId);

    /**
     * 根据外部会话 ID 查找 dora 内部 session id
     */
    String getDoraSessionId(String externalUserId, String channelType, String externalSessionKey, String publishedAgentId);

    /**
     * 查询映射列表
     */
    List<OpenClawSessionMappingEntity> listMappings(String externalUserId, String channelType, String publishedAgentId);
}

package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;

import java.util.List;

/**
 * A mapping is identified by the external session id, agent id, user id and channel together.
 * getDoraSessionId only looks up. resolveOrCreateDoraSessionId may also save a new mapping.
 */
public interface OpenClawSessionMappingService {

    /**
     * 将 OpenClaw 外部会话 ID 解析为 dora 内部 session id。
     * 如果映射已存在，直接返回；否则自动创建映射并保存。
     *
     * @param externalUserId OpenClaw 客户端传来的 session ID
     * @param channelType           Dora Agent ID
     * @param externalSessionKey            用户 ID
     * @param publishedAgentId           渲染器渠道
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

package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;

import java.util.List;

public interface OpenClawSessionMappingRepo {

    /**
     * A mapping is found by external user id, channel type, session key and published agent id
     * together.
     */
    OpenClawSessionMappingEntity findByExternalKey(String externalUserId, String channelType, String externalSessionKey, String publishedAgentId);

    /**
     * Leaves out the session key to list every session of one external user.
     */
    List<OpenClawSessionMappingEntity> listByExternalUser(String externalUserId, String channelType, String agentId);

    void save(OpenClawSessionMappingEntity entity);
}

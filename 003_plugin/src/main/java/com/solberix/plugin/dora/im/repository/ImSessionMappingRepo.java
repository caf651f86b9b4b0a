/*
 * Declares storage of session mappings keyed by user name, agent id and channel type: one entity
 * for all three keys, lists when the channel or user key is dropped, plus save and removal.
 */
package com.solberix.plugin.dora.im.repository;

import com.solberix.plugin.dora.im.entity.ImSessionMappingEntity;

import java.util.List;

/**
 * channelType 说明：IM 渠道类型。
 */
public interface ImSessionMappingRepo {

    ImSessionMappingEntity findByDoraUserNameAndAgentIdAndChannelType(String doraUserName, String agentId, String channelType);

    List<ImSessionMappingEntity> findByDoraUserNameAndAgentId(String doraUserName, String agentId);

    List<ImSessionMappingEntity> findByAgentIdAndChannelType(String agentId, String channelType);

    void save(ImSessionMappingEntity entity);

    void removeByAgentIdAndChannelType(String agentId, String channelType);
}

/*
 * Declares storage of bindings between an IM bot and an agent per channel type, looked up by
 * record id, bot id or agent id, with an upsert taking plain arguments and removal by either key.
 */
package com.solberix.plugin.dora.im.repository;

import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;

import java.util.List;

/**
 * channelType 说明：IM 渠道类型。
 */
public interface ImBotBindingRepo {

    ImBotBindingEntity findById(String bindingId);

    ImBotBindingEntity findByBotId(String channelType, String botId);

    ImBotBindingEntity findByAgentId(String channelType, String agentId);

    List<ImBotBindingEntity> listByAgentId(String agentId);

    void save(String channelType, String botId, String agentId, String connectionId, String credentialsJson);

    void removeByBotId(String channelType, String botId);

    void removeByAgentId(String channelType, String agentId);
}

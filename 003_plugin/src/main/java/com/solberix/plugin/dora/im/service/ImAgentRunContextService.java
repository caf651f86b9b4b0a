package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImAgentRunContextDTO;

public interface ImAgentRunContextService {

    /**
     * Looks up the run context for an agent, bot and source.
     */
    ImAgentRunContextDTO getRunContext(String channelType, String botId, String externalIdentity);

}

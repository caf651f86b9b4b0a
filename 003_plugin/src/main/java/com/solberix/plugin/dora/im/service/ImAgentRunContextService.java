package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImAgentRunContextDTO;

public interface ImAgentRunContextService {

    /**
     * Looks up the run context for a channel type, bot and external identity.
     */
    ImAgentRunContextDTO getRunContext(String channelType, String botId, String externalIdentity);

}

package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImUserMatchResultDTO;

public interface ImUserMatchService {

    ImUserMatchResultDTO matchExternalUser(String userId, String source);

    ImUserMatchResultDTO matchDoraUser(String doraUserName, String source);

    /**
     * Returns the identity used to deliver to this user on the channel.
     */
    String resolveDeliveryIdentity(String doraUserName, String channelType);

}

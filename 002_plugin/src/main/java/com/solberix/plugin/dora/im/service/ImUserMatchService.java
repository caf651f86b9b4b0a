package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImUserMatchResultDTO;

import java.util.Map;
import java.util.Set;

/**
 * IM 用户匹配服务。
 */
public interface ImUserMatchService {
    ImUserMatchResultDTO matchExternalUser(String channelType, String externalIdentity);

    ImUserMatchResultDTO matchDoraUser(String channelType, String doraUserName);

    /**
     * Batch form of the method above, returning a map of results for a set of channel types.
     */
    Map<String, ImUserMatchResultDTO> matchDoraUser(Set<String> channelTypes, String doraUserName);

    String resolveDeliveryIdentity(String channelType, String doraUserName);
}

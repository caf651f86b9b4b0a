/*
 * Declares user matching per channel in both directions, by external identity or by Dora user
 * name, plus resolving a delivery identity for a Dora user.
 */
package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImUserMatchResultDTO;

public interface ImUserMatchService {

    ImUserMatchResultDTO matchExternalUser(String channelType, String externalIdentity);

    ImUserMatchResultDTO matchDoraUser(String channelType, String doraUserName);

    String resolveDeliveryIdentity(String channelType, String doraUserName);

}

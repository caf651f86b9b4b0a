/*
 * Reads and updates the user match mode of one channel type, with the new mode passed as text.
 */
package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImUserMatchModeDTO;

public interface ImUserMatchModeConfigService {

    ImUserMatchModeDTO getMatchMode(String channelType);

    ImUserMatchModeDTO updateMatchMode(String channelType, String matchMode);

}

/*
 * Declares a lookup of IM users by mobile number that takes one request DTO and returns one result
 * DTO.
 */
package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileResultDTO;

public interface ImUsersByMobileClient {

    ImUsersByMobileResultDTO getUsersByMobile(ImUsersByMobileRequestDTO request);
}

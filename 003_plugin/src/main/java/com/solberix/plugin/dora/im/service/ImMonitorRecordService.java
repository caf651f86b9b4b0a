/*
 * Saves a monitor record given as a request DTO and returns a result DTO.
 */
package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImMonitorRecordDTO;
import com.solberix.plugin.dora.im.service.dto.ImMonitorRecordResultDTO;

public interface ImMonitorRecordService {

    ImMonitorRecordResultDTO saveRecord(ImMonitorRecordDTO request);

}

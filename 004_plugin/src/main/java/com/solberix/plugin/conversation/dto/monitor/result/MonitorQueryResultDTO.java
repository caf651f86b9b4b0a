/*
 * Wraps a list of monitor query records; Lombok generates the accessors and an all-arguments
 * constructor.
 */
package com.solberix.plugin.conversation.dto.monitor.result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MonitorQueryResultDTO {
    private List<MonitorQueryRecordDTO> queryRecords;
}

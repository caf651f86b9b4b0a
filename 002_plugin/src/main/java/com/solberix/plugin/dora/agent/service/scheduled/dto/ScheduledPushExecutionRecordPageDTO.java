/*
 * Holds one page of run records beside a long total. A no-arg instance has null items and a total
 * of 0.
 */
package com.solberix.plugin.dora.agent.service.scheduled.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * One page of scheduled push run records.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledPushExecutionRecordPageDTO {

    private List<ScheduledPushExecutionRecordDTO> items;
    private long total;
}

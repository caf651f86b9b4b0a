/*
 * Holds one page of task DTOs beside a long total. A no-arg instance has null items and a total of
 * 0.
 */
package com.solberix.plugin.dora.agent.service.scheduled.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * One page of scheduled push tasks.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledPushTaskPageDTO {

    private List<ScheduledPushTaskDTO> items;
    private long total;
}

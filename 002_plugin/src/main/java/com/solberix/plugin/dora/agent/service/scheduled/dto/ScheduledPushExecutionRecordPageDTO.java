package com.solberix.plugin.dora.agent.service.scheduled.dto;

import java.util.List;
import lombok.Data;

@Data
public class ScheduledPushExecutionRecordPageDTO {

    private List<Object> items;
}

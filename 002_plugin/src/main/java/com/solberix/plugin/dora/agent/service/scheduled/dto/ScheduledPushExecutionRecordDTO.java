package com.solberix.plugin.dora.agent.service.scheduled.dto;

import com.solberix.plugin.dora.agent.bean.enums.TargetType;
import java.util.List;
import lombok.Data;

@Data
public class ScheduledPushExecutionRecordDTO {

    private List<TargetType> targetTypes;

    private List<Object> recipients;

    private String executionTime;
}

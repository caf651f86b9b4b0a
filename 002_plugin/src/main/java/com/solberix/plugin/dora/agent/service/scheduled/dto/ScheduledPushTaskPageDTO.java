package com.solberix.plugin.dora.agent.service.scheduled.dto;

import lombok.Data;

@Data
public class ScheduledPushTaskPageDTO {
}

package com.solberix.plugin.dora.controller.request;

import java.util.List;
import lombok.Data;

@Data
public class UpdateAgentPushRequest {

    private String taskId;

    private String agentId;

    private String taskName;

    private String taskPrompt;

    private String pushFrequency;

    private String cronExpression;

    private String intervalValue;

    private String intervalUnit;

    private String status;

    private List<Object> channels;

    private List<Object> users;
}

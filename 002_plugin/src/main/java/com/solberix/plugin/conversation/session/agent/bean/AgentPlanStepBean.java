/*
 * Holds one step of an agent plan: ids, name, input, output and task type, with Lombok accessors.
 */
package com.solberix.plugin.conversation.session.agent.bean;

import lombok.Data;

@Data
public class AgentPlanStepBean {

    private String stepId;

    private String output;

    private String subjectId;

    private String name;
    private String input;
    private AgentTaskType agentTaskType;
}

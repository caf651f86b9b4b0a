/*
 * A flat summary of a published agent with string-typed fields, copied field for field by
 * OpenClawAgentDetailDTO.fromSummary.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

import java.util.List;

/**
 * OpenClaw 智能体摘要：展示信息、发布状态、推荐问题与技能。
 */
@Data
public class OpenClawAgentSummaryDTO {
    private String id;
    private String name;
    private String type;
    private String description;
    private String imageSrc;
    /**
     * Typed as Object, so welcome words of any value shape pass through unchanged.
     */
    private Object welcomeWords;
    private String agentStatus;
    private boolean published;
    private Long lastPublishTime;
    private boolean publishToWorkspace;
    private boolean publishToStandaloneUrl;
    private List<OpenClawQuestionCategoryDTO> recommendQuestions;
    private List<String> skillIds;
    private List<OpenClawSkillDTO> skills;
}

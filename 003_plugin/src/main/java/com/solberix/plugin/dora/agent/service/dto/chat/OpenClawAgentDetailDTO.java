/*
 * Turns a summary into a detail object by copying every field that OpenClawAgentSummaryDTO
 * declares into a new instance of this subclass. callSuper makes equals and hashCode include those
 * inherited fields. Without it, any two details would compare equal, because this subclass adds no
 * fields of its own.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * OpenClaw 已发布智能体详情，与摘要的内容相同。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OpenClawAgentDetailDTO extends OpenClawAgentSummaryDTO {

    /**
     * A null summary gives a null detail.
     */
    public static OpenClawAgentDetailDTO fromSummary(OpenClawAgentSummaryDTO summary) {
        if (summary == null) {
            return null;
        }
        OpenClawAgentDetailDTO dto = new OpenClawAgentDetailDTO();
        dto.setId(summary.getId());
        dto.setName(summary.getName());
        dto.setType(summary.getType());
        dto.setDescription(summary.getDescription());
        dto.setImageSrc(summary.getImageSrc());
        dto.setWelcomeWords(summary.getWelcomeWords());
        dto.setAgentStatus(summary.getAgentStatus());
        dto.setPublished(summary.isPublished());
        dto.setLastPublishTime(summary.getLastPublishTime());
        dto.setPublishToWorkspace(summary.isPublishToWorkspace());
        dto.setPublishToStandaloneUrl(summary.isPublishToStandaloneUrl());
        dto.setRecommendQuestions(summary.getRecommendQuestions());
        dto.setSkillIds(summary.getSkillIds());
        // Lists are assigned by reference, so the detail and the summary share the same
        // recommendQuestions, skillIds and skills lists.
        dto.setSkills(summary.getSkills());
        return dto;
    }
}

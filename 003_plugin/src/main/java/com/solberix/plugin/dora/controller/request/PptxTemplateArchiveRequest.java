/*
 * Pairs a skill ID with its PPTX template-fill configuration; neither field carries a validation
 * constraint.
 */
package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.bean.config.impl.PptxTemplateFillSkillCustomConfig;

import lombok.Data;

@Data
public class PptxTemplateArchiveRequest {
    private String skillId;
    private PptxTemplateFillSkillCustomConfig customConfig;
}

package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.bean.config.impl.PptxTemplateFillSkillCustomConfig;

import lombok.Data;

/**
 * No field carries a validation constraint; the service decides which are required.
 */
@Data
public class PptxTemplateUploadRequest {
    private String attachmentId;
    private String templateId;
    private String templateName;
    private PptxTemplateFillSkillCustomConfig customConfig;
}

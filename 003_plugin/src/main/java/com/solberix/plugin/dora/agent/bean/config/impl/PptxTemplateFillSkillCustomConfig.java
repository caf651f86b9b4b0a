package com.solberix.plugin.dora.agent.bean.config.impl;

import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * Chosen when the JSON "type" is "pptx_template_fill". templateAsset describes the uploaded PPTX
 * template (attachmentId, revisionId, fileHash, ...).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PptxTemplateFillSkillCustomConfig implements SkillCustomConfig {

    private Map<String, Object> templateAsset;
}

/*
 * Declares the PPTX template operations for an agent. These are uploading an attachment as a
 * template, archiving a skill's template asset, and reading a revision's preview image or the
 * template's source bytes, each checked against the caller's user authority.
 */
package com.solberix.plugin.dora.agent.service.pptx;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.config.impl.PptxTemplateFillSkillCustomConfig;

public interface PptxTemplateService {
    JSONObject upload(String agentId, String attachmentId, String templateId, String templateName,
                      PptxTemplateFillSkillCustomConfig customConfig, UserAuthority userAuthority);

    PptxTemplateFillSkillCustomConfig archiveTemplateAsset(String agentId, String skillId,
                                                           PptxTemplateFillSkillCustomConfig customConfig,
                                                           UserAuthority userAuthority);

    byte[] readRevisionAsset(String agentId, String revisionId, String assetPath, UserAuthority userAuthority);

    /**
     * With allowDraft set, the agent's draft is searched after its published version.
     */
    byte[] readTemplateSource(String agentId, String revisionId, UserAuthority userAuthority, boolean allowDraft);
}

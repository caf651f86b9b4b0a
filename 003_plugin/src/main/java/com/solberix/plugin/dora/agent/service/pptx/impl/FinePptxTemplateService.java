/*
 * Prepares, stores and serves PPTX templates for agent skills, with a templateAsset map carrying
 * the template's state between calls. Upload reads an attachment's bytes and sends them through
 * the bridge connector. It then stamps the result's templateAsset with the attachment ID and
 * archived=false, and adds a url to each manifest image whose path is under the preview prefix.
 * Archiving copies that attachment into a holder-scoped attachment and records its hash, an asset
 * ID and a revision ID, and marks it archived. Reading source bytes finds the PPTX_TEMPLATE_FILL
 * skill whose revision ID or file hash matches, checking the published agent first and then the
 * draft. Reading a preview image checks the path and edit rights, then fetches the image through
 * the bridge.
 */
package com.solberix.plugin.dora.agent.service.pptx.impl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.SkillBean;
import com.solberix.plugin.dora.agent.bean.config.SkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.config.impl.PptxTemplateFillSkillCustomConfig;
import com.solberix.plugin.dora.agent.bean.enums.SkillScenarioType;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.pptx.PptxTemplateService;
import com.fr.cache.Attachment;
import com.fr.cache.type.AttachmentScope;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.web.AttachmentHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@AutoBind
public class FinePptxTemplateService implements PptxTemplateService {

    /**
     * The same prefix decides which manifest images get a url and which asset paths
     * readRevisionAsset accepts, so every generated url passes that check.
     */
    private static final String IMAGE_ASSET_PREFIX = "assets/previews/";
    private final AgentCoreBridgeConnector bridgeConnector;
    /**
     * Null when built with the one-argument constructor; upload and archiving still work, but both
     * read methods then throw IllegalStateException.
     */
    private final AgentService agentService;

    public FinePptxTemplateService() {
        // The public constructor takes both collaborators from ConversationContext; the
        // package-private ones accept them directly.
        this(ConversationContext.getBean(AgentCoreBridgeConnector.class),
                ConversationContext.getBean(AgentService.class));
    }

    FinePptxTemplateService(AgentCoreBridgeConnector bridgeConnector, AgentService agentService) {
        this.bridgeConnector = bridgeConnector;
        this.agentService = agentService;
    }

    FinePptxTemplateService(AgentCoreBridgeConnector bridgeConnector) {
        this(bridgeConnector, null);
    }

    @Override
    public JSONObject upload(String agentId, String attachmentId, String templateId, String templateName,
                             PptxTemplateFillSkillCustomConfig customConfig,
                             UserAuthority userAuthority) {
        validateAgentAndUser(agentId, userAuthority);
        if (StringUtils.isBlank(attachmentId)) {
            throw new IllegalArgumentException("attachmentId is required");
        }
        Attachment attachment = AttachmentHelper.getAttachment(attachmentId);
        if (attachment == null) {
            throw new IllegalArgumentException("Attachment not found: " + attachmentId);
        }
        String fileName = attachment.getFilename();
        // readBytes returns null when the attachment has no stream, so null and zero-length
        // content both end up in the same rejection.
        byte[] bytes = readBytes(attachment);
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("attachment bytes are empty");
        }
        FineLoggerFactory.getLogger().info("PPTX template attachment loaded, agentId={}, attachmentId={}, fileName={}, fileSizeBytes={}",
                agentId, attachmentId, fileName, bytes.length);
        JSONObject uploadResult = bridgeConnector.uploadPptxTemplate(
                agentId,
                fileName,
                bytes,
                templateId,
                templateName,
                customConfig);
        // Must run before enrichImageAssetUrls, which reads revisionId from the same templateAsset
        // object that this call creates when the bridge result has none.
        enrichTemplateAsset(uploadResult, attachmentId, fileName);
        return enrichImageAssetUrls(agentId, uploadResult);
    }

    @Override
    public PptxTemplateFillSkillCustomConfig archiveTemplateAsset(String agentId, String skillId,
                                                                 PptxTemplateFillSkillCustomConfig customConfig,
                                                                 UserAuthority userAuthority) {
        validateAgentAndUser(agentId, userAuthority);
        if (customConfig == null) {
            throw new IllegalArgumentException("customConfig is required");
        }
        Map<String, Object> templateAsset = customConfig.getTemplateAsset();
        // Already archived configs come back unchanged, so archiving again does not store another
        // copy.
        if (templateAsset == null || Boolean.TRUE.equals(templateAsset.get("archived"))) {
            return customConfig;
        }
        String sourceAttachmentId = stringValue(templateAsset.get("attachmentId"));
        // Without a source attachment there is nothing to copy, and the config is returned as it
        // is.
        if (StringUtils.isBlank(sourceAttachmentId)) {
            return customConfig;
        }
        Attachment attachment = AttachmentHelper.getAttachment(sourceAttachmentId);
        if (attachment == null) {
            throw new IllegalArgumentException("PPTX template attachment not found: " + sourceAttachmentId);
        }
        byte[] bytes = readBytes(attachment);
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("PPTX template attachment is empty: " + sourceAttachmentId);
        }
        String fileHash = md5Short(bytes);
        String expectedFileHash = stringValue(templateAsset.get("fileHash"));
        // A stored fileHash must equal the hash of the attachment's current bytes. A blank stored
        // hash skips the check.
        if (!StringUtils.isBlank(expectedFileHash) && !Objects.equals(expectedFileHash, fileHash)) {
            throw new IllegalArgumentException("PPTX template attachment hash mismatch: " + sourceAttachmentId);
        }
        // The name already saved in templateAsset wins over the attachment's own filename.
        String fileName = defaultIfBlank(stringValue(templateAsset.get("fileName")), attachment.getFilename());
        Attachment persistedAttachment = AttachmentHelper.addAttachment("pptx-template", fileName, bytes,
                AttachmentScope.HOLDER);
        if (persistedAttachment == null || StringUtils.isBlank(persistedAttachment.getID())) {
            throw new IllegalStateException("Archive PPTX template attachment failed: " + sourceAttachmentId);
        }
        // The original map is copied into a new one, and the copy replaces it on the config.
        Map<String, Object> archivedTemplateAsset = new HashMap<>(templateAsset);
        archivedTemplateAsset.put("attachmentId", persistedAttachment.getID());
        archivedTemplateAsset.put("sourceAttachmentId", sourceAttachmentId);
        // For agentId "a1" with a null skillId, stringValue gives "", so the ID is
        // "agent:a1:skill::pptx:" followed by the 12-character hash.
        archivedTemplateAsset.put("assetId", "agent:" + agentId + ":skill:" + stringValue(skillId) + ":pptx:" + fileHash);
        archivedTemplateAsset.put("fileName", fileName);
        archivedTemplateAsset.put("fileHash", fileHash);
        // A revisionId that is already present is kept; otherwise the hash becomes the revision,
        // which is why matchesRevision accepts either value.
        archivedTemplateAsset.put("revisionId", defaultIfBlank(stringValue(templateAsset.get("revisionId")), fileHash));
        archivedTemplateAsset.put("archived", true);
        // The passed-in config is changed in place and is also the return value.
        customConfig.setTemplateAsset(archivedTemplateAsset);
        return customConfig;
    }

    @Override
    public byte[] readRevisionAsset(String agentId, String revisionId, String assetPath, UserAuthority userAuthority) {
        validateAgentAndUser(agentId, userAuthority);
        if (StringUtils.isBlank(revisionId)) {
            throw new IllegalArgumentException("revisionId is required");
        }
        // The path is checked before any agent lookup, so a bad path fails without touching
        // agentService or the bridge.
        validateImageAssetPath(assetPath);
        requireAgentManageEditAccess(agentId, userAuthority);
        return bridgeConnector.getPptxTemplateRevisionAsset(agentId, revisionId, assetPath);
    }

    @Override
    public byte[] readTemplateSource(String agentId, String revisionId, UserAuthority userAuthority, boolean allowDraft) {
        validateAgentAndUser(agentId, userAuthority);
        if (StringUtils.isBlank(revisionId)) {
            throw new IllegalArgumentException("revisionId is required");
        }
        if (agentService == null) {
            throw new IllegalStateException("agentService is required");
        }
        AgentBean publishedAgent = agentService.getPublishedAgentById(agentId);
        // The draft is only loaded when allowDraft is set; otherwise it stays null and only the
        // published agent can satisfy the checks below.
        AgentBean draftAgent = allowDraft ? agentService.getAgentById(agentId) : null;
        // Throws when neither version exists, or when neither has a PPTX skill with this revision.
        requireAgentAccess(agentId, revisionId, publishedAgent, draftAgent);
        // The published version is tried first, so its template wins when both versions match the
        // revision.
        byte[] publishedBytes = readTemplateSource(publishedAgent, revisionId);
        if (publishedBytes != null) {
            return publishedBytes;
        }
        if (allowDraft) {
            byte[] draftBytes = readTemplateSource(draftAgent, revisionId);
            if (draftBytes != null) {
                return draftBytes;
            }
        }
        // Reached when a matching skill's attachment yields null bytes, for example when its
        // stream is null.
        throw new IllegalArgumentException("PPTX template revision not found: " + revisionId);
    }

    /**
     * Returns null when the agent has no skills or none match. Skills are scanned in list order
     * and the first match decides the result: if its attachment is missing, this throws rather
     * than trying later skills.
     */
    private byte[] readTemplateSource(AgentBean agentBean, String revisionId) {
        if (agentBean == null || agentBean.getSkillConfigs() == null || agentBean.getSkillConfigs().isEmpty()) {
            return null;
        }
        for (SkillBean skillBean : agentBean.getSkillConfigs()) {
            if (skillBean == null || skillBean.getCategory() != SkillScenarioType.PPTX_TEMPLATE_FILL) {
                continue;
            }
            SkillCustomConfig customConfig = skillBean.getSkillCustomConfig();
            if (!(customConfig instanceof PptxTemplateFillSkillCustomConfig)) {
                continue;
            }
            PptxTemplateFillSkillCustomConfig pptxConfig = (PptxTemplateFillSkillCustomConfig) customConfig;
            if (!matchesRevision(pptxConfig, revisionId)) {
                continue;
            }
            Attachment attachment = resolveAttachment(pptxConfig);
            if (attachment == null) {
                throw new IllegalStateException("PPTX template archived attachment not found");
            }
            // A null result here lets the public method go on to the draft.
            return readBytes(attachment);
        }
        return null;
    }

    /**
     * The shared precondition for all four public methods.
     */
    private void validateAgentAndUser(String agentId, UserAuthority userAuthority) {
        if (StringUtils.isBlank(agentId)) {
            throw new IllegalArgumentException("agentId is required");
        }
        if (userAuthority == null) {
            throw new IllegalArgumentException("userAuthority is required");
        }
    }

    private void requireAgentManageEditAccess(String agentId, UserAuthority userAuthority) {
        if (agentService == null) {
            throw new IllegalStateException("agentService is required");
        }
        // The agent counts as existing if either its published or its draft version is found.
        if (agentService.getPublishedAgentById(agentId) == null && agentService.getAgentById(agentId) == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }
        // AgentAuthService is fetched from ConversationContext on every call, not held in a field.
        ConversationContext.getBean(AgentAuthService.class).checkAgentEditable(userAuthority, agentId);
    }

    private void requireAgentAccess(String agentId, String revisionId, AgentBean publishedAgent, AgentBean draftAgent) {
        if (agentService == null) {
            throw new IllegalStateException("agentService is required");
        }
        if (publishedAgent == null && draftAgent == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }
        // Uses the same filters as the private readTemplateSource but reads no bytes, so access is
        // decided before any attachment is opened.
        if (!hasTemplateRevision(publishedAgent, revisionId) && !hasTemplateRevision(draftAgent, revisionId)) {
            throw new IllegalArgumentException("PPTX template revision not found: " + revisionId);
        }
    }

    private boolean hasTemplateRevision(AgentBean agentBean, String revisionId) {
        if (agentBean == null || agentBean.getSkillConfigs() == null || agentBean.getSkillConfigs().isEmpty()) {
            return false;
        }
        for (SkillBean skillBean : agentBean.getSkillConfigs()) {
            if (skillBean == null || skillBean.getCategory() != SkillScenarioType.PPTX_TEMPLATE_FILL) {
                continue;
            }
            SkillCustomConfig customConfig = skillBean.getSkillCustomConfig();
            if (customConfig instanceof PptxTemplateFillSkillCustomConfig
                    && matchesRevision((PptxTemplateFillSkillCustomConfig) customConfig, revisionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null bridge result becomes an empty JSONObject. Otherwise the same object is returned,
     * with a url added only where templateAsset.revisionId and manifest.slides[].components are
     * present.
     */
    private JSONObject enrichImageAssetUrls(String agentId, JSONObject uploadResult) {
        if (uploadResult == null) {
            return new JSONObject();
        }
        String revisionId = uploadResult.getJSONObject("templateAsset") == null ? null
                : uploadResult.getJSONObject("templateAsset").getString("revisionId");
        if (StringUtils.isBlank(revisionId)) {
            return uploadResult;
        }
        JSONObject manifest = uploadResult.getJSONObject("manifest");
        if (manifest == null) {
            return uploadResult;
        }
        JSONArray slides = manifest.getJSONArray("slides");
        if (slides == null) {
            return uploadResult;
        }
        for (int slideIndex = 0; slideIndex < slides.size(); slideIndex++) {
            JSONObject slide = slides.getJSONObject(slideIndex);
            if (slide == null) {
                continue;
            }
            JSONArray components = slide.getJSONArray("components");
            if (components == null) {
                continue;
            }
            enrichComponentImageAssetUrls(agentId, revisionId, components);
        }
        return uploadResult;
    }

    /**
     * The attachmentId is always overwritten with the uploaded ID, and fileName is filled only
     * when the bridge left it blank. archived=false marks the asset so that archiveTemplateAsset
     * will copy it later.
     */
    private void enrichTemplateAsset(JSONObject uploadResult, String attachmentId, String fileName) {
        if (uploadResult == null) {
            return;
        }
        JSONObject templateAsset = uploadResult.getJSONObject("templateAsset");
        if (templateAsset == null) {
            templateAsset = new JSONObject();
            uploadResult.put("templateAsset", templateAsset);
        }
        templateAsset.put("attachmentId", attachmentId);
        if (StringUtils.isBlank(templateAsset.getString("fileName"))) {
            templateAsset.put("fileName", fileName);
        }
        templateAsset.put("archived", false);
    }

    private void enrichComponentImageAssetUrls(String agentId, String revisionId, JSONArray components) {
        if (StringUtils.isBlank(revisionId)) {
            return;
        }
        for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
            JSONObject component = components.getJSONObject(componentIndex);
            // Components without an image_info object are skipped, and so are null entries.
            JSONObject imageInfo = component == null ? null : component.getJSONObject("image_info");
            if (imageInfo == null) {
                continue;
            }
            String imagePath = imageInfo.getString("path");
            // Images with a missing path or one outside the preview prefix are left without a url.
            if (StringUtils.isBlank(imagePath) || !isImageAssetPath(imagePath)) {
                continue;
            }
            imageInfo.put("url", buildRevisionAssetUrl(agentId, revisionId, imagePath));
        }
    }

    /**
     * For revisionId "r 1", agentId "a1" and path "assets/previews/s1.png" this builds
     * "/dora/pptx/template/assets/r%201/asset?agentId=a1&path=assets%2Fpreviews%2Fs1.png".
     */
    private String buildRevisionAssetUrl(String agentId, String revisionId, String assetPath) {
        return "/dora/pptx/template/assets/" + encodeUrlPart(revisionId)
                + "/asset?agentId=" + encodeUrlPart(agentId)
                + "&path=" + encodeUrlPart(assetPath);
    }

    private void validateImageAssetPath(String assetPath) {
        if (!isImageAssetPath(assetPath)) {
            throw new IllegalArgumentException("assetPath is invalid");
        }
    }

    // Accepts only relative preview image paths, rejecting parent-directory segments
    private boolean isImageAssetPath(String assetPath) {
        // For example, "assets\previews\a.png" normalizes to "assets/previews/a.png" and passes,
        // "assets/previews/../x" fails, and a blank path becomes "" and fails the prefix test.
        String normalizedPath = StringUtils.isBlank(assetPath) ? "" : assetPath.trim().replace('\\', '/');
        return normalizedPath.startsWith(IMAGE_ASSET_PREFIX)
                && !normalizedPath.contains("../")
                && !normalizedPath.contains("/..")
                && !normalizedPath.startsWith("/");
    }

    private String encodeUrlPart(String value) {
        try {
            // URLEncoder form-encodes spaces as "+" and encodes a literal "+" as "%2B" first, so
            // this replace only turns spaces into "%20".
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Loads the whole attachment into memory in 4096-byte chunks and returns null when there is no
     * stream. try-with-resources closes the stream, and an IOException is logged and rethrown as
     * IllegalStateException.
     */
    private byte[] readBytes(Attachment attachment) {
        try (InputStream inputStream = attachment.getInputStream()) {
            if (inputStream == null) {
                return null;
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error("Read PPTX template attachment failed", e);
            throw new IllegalStateException("Read PPTX template attachment failed", e);
        }
    }

    private Attachment resolveAttachment(PptxTemplateFillSkillCustomConfig customConfig) {
        if (customConfig == null || customConfig.getTemplateAsset() == null) {
            return null;
        }
        Object attachmentIdObj = customConfig.getTemplateAsset().get("attachmentId");
        // The ID is trimmed here, unlike the untrimmed value read in archiveTemplateAsset.
        String attachmentId = attachmentIdObj == null ? null : String.valueOf(attachmentIdObj).trim();
        if (StringUtils.isBlank(attachmentId)) {
            return null;
        }
        return AttachmentHelper.getAttachment(attachmentId);
    }

    private boolean matchesRevision(PptxTemplateFillSkillCustomConfig customConfig, String revisionId) {
        if (customConfig == null || customConfig.getTemplateAsset() == null) {
            return false;
        }
        // stringValue turns missing entries into "". Both public callers reject a blank
        // revisionId, so an empty saved value can never match.
        String savedRevisionId = stringValue(customConfig.getTemplateAsset().get("revisionId")).trim();
        String savedFileHash = stringValue(customConfig.getTemplateAsset().get("fileHash")).trim();
        // A config with revisionId "r7" and fileHash "0123abcd4567" matches a request for either
        // string.
        return revisionId.equals(savedRevisionId) || revisionId.equals(savedFileHash);
    }

    private String stringValue(Object value) {
        // For example, null gives "" and the Integer 42 gives "42".
        return value == null ? "" : String.valueOf(value);
    }

    private String defaultIfBlank(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    // First 12 hex characters of the MD5 digest
    private String md5Short(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] binary = digest.digest(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte item : binary) {
                hex.append(String.format("%02x", item));
            }
            return hex.substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 digest is unavailable", e);
        }
    }
}

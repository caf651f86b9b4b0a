/*
 * Implements an agent tool that turns an artifact path into a download URL. getDefinition
 * publishes a required "path" string input and a "downloadUrl" output, with localized texts. call
 * checks the session id from the SkillContext, then the path argument, then the configured
 * SolbeRix address, and stops at the first missing one with a localized failure. When all three
 * are present, it joins them into a URL with encoded query values. The class holds only constants,
 * so calls share no mutable state.
 */
package com.solberix.plugin.dora.agent.service.skill.system.tool;

import com.solberix.plugin.conversation.config.SolbeRixAddressConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolContent;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 生成产物下载链接。
 */
@AutoBind
public class GenerateArtifactDownloadLinkMcpTool implements Tool {

    private static final String TOOL_NAME = "generate_artifact_download_link";
    private static final String PATH_PARAM = "path";
    /**
     * This path is appended after the configured address once trailing slashes are removed, and it
     * is followed by the sessionId and path query parameters.
     */
    private static final String DOWNLOAD_PATH = "/ai/agent/artifact/download";
    private static final String TITLE_KEY = "Fine-Plugin-ChatBI_Dora_Generate_Artifact_Download_Link_Tool_Title";
    private static final String DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Generate_Artifact_Download_Link_Tool_Description";
    private static final String PATH_DESCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Generate_Artifact_Download_Link_Path_Description";
    private static final String FAILED_KEY = "Fine-Plugin-ChatBI_Dora_Generate_Artifact_Download_Link_Failed";
    private static final String SESSION_MISSING_KEY = "Fine-Plugin-ChatBI_Dora_Generate_Artifact_Download_Link_Session_Missing";
    private static final String PATH_MISSING_KEY = "Fine-Plugin-ChatBI_Dora_Generate_Artifact_Download_Link_Path_Missing";
    private static final String ADDRESS_MISSING_KEY = "Fine-Plugin-ChatBI_Dora_Generate_Artifact_Download_Link_Address_Missing";

    /**
     * The input schema lists "path" as its single required property. The output schema declares
     * only "downloadUrl", which matches the key that call puts in its result map. The annotation
     * marks the tool read-only.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        Map<String, Object> inputSchema = new LinkedHashMap<String, Object>();
        inputSchema.put("type", "object");
        Map<String, Object> inputProperties = new LinkedHashMap<String, Object>();
        inputProperties.put(PATH_PARAM, property("string",
                DoraI18nUtils.getText(locale, PATH_DESCRIPTION_KEY)));
        inputSchema.put("properties", inputProperties);
        inputSchema.put("required", Collections.singletonList(PATH_PARAM));

        Map<String, Object> outputSchema = new LinkedHashMap<String, Object>();
        outputSchema.put("type", "object");
        Map<String, Object> outputProperties = new LinkedHashMap<String, Object>();
        outputProperties.put("downloadUrl", property("string"));
        outputSchema.put("properties", outputProperties);

        return new ToolDefinition(
                TOOL_NAME,
                DoraI18nUtils.getText(locale, TITLE_KEY),
                DoraI18nUtils.getText(locale, DESCRIPTION_KEY),
                inputSchema,
                outputSchema,
                ToolAnnotations.builder().readOnlyHint(true).build());
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // The locale is resolved before the try block so that every failure branch, including the
        // catch, can localize its message.
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        try {
            String sessionId = resolveSessionId(context);
            if (sessionId == null || sessionId.trim().isEmpty()) {
                FineLoggerFactory.getLogger().error("[GenerateArtifactDownloadLinkMcpTool] sessionId is missing");
                return ToolResult.failure(DoraI18nUtils.getText(locale, SESSION_MISSING_KEY));
            }
            String path = resolvePath(request);
            if (path == null || path.trim().isEmpty()) {
                FineLoggerFactory.getLogger().error("[GenerateArtifactDownloadLinkMcpTool] path is missing, sessionId={}", sessionId);
                return ToolResult.failure(DoraI18nUtils.getText(locale, PATH_MISSING_KEY));
            }

            String address = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
            if (address == null || address.trim().isEmpty()) {
                FineLoggerFactory.getLogger().error("[GenerateArtifactDownloadLinkMcpTool] SolbeRix address is missing, sessionId={}", sessionId);
                return ToolResult.failure(DoraI18nUtils.getText(locale, ADDRESS_MISSING_KEY));
            }

            // Each value was checked for being blank before it was trimmed, so none of the three
            // parts reaching the URL builder is empty.
            String downloadUrl = buildDownloadUrl(address.trim(), sessionId.trim(), path.trim());
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("downloadUrl", downloadUrl);
            // The URL is returned twice: as structured data under "downloadUrl" and as plain text
            // content.
            return ToolResult.success(result, Collections.singletonList(ToolContent.text(downloadUrl)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[GenerateArtifactDownloadLinkMcpTool] failed", e);
            return ToolResult.failure(DoraI18nUtils.getText(locale, FAILED_KEY));
        }
    }

    private String resolveSessionId(SkillContext context) {
        return context == null ? null : context.getSessionId();
    }

    /**
     * A missing request, missing arguments map or absent key all yield null, which call reports as
     * a missing path. A non-string argument is converted with String.valueOf, so the number 5
     * becomes "5".
     */
    private String resolvePath(ToolCallRequest request) {
        if (request == null || request.getArguments() == null) {
            return null;
        }
        Object path = request.getArguments().get(PATH_PARAM);
        return path == null ? null : String.valueOf(path);
    }

    /**
     * Only the query values are encoded. For example, address "base/", session "s 1" and path
     * "out/a b.xlsx" give "base/ai/agent/artifact/download?sessionId=s+1&path=out%2Fa+b.xlsx".
     */
    private String buildDownloadUrl(String address, String sessionId, String path) throws UnsupportedEncodingException {
        return trimTrailingSlash(address) + DOWNLOAD_PATH
                + "?sessionId=" + encode(sessionId)
                + "&path=" + encode(path);
    }

    /**
     * Every trailing slash is removed, not just one, so "base//" becomes "base" and the join never
     * produces a double slash. An address made only of slashes becomes empty, leaving just the
     * relative download path.
     */
    private String trimTrailingSlash(String address) {
        String result = address;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * URLEncoder performs form encoding, so spaces become '+' rather than "%20".
     */
    private String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private Map<String, Object> property(String type) {
        Map<String, Object> property = new LinkedHashMap<String, Object>();
        property.put("type", type);
        return property;
    }

    /**
     * This adds a localized "description" to the basic type-only property map.
     */
    private Map<String, Object> property(String type, String description) {
        Map<String, Object> property = property(type);
        property.put("description", description);
        return property;
    }
}

/*
 * Static helpers shared by custom-skill controllers: finding the operator's user ID, turning an AI
 * exception into an error JSON payload, and picking the LLM config for a security scan. Model
 * selection tries the config sent with the request, then the user's SELF-scoped configs, then
 * PUBLIC-scoped ones. It returns null when none of these qualify, and the log records that case as
 * the built-in default. From each scope's list, the first entry with a name, API key and endpoint
 * is turned into a JSON map with use, model, api_key and base_url keys, plus api_version when one
 * is set.
 */
package com.solberix.plugin.dora.controller.util;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.bean.enums.LLMConfigProviderEnum;
import com.solberix.plugin.dora.agent.service.llm.LLMConfigService;
import com.solberix.plugin.dora.agent.service.skill.custom.exception.CustomSkillAiException;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Shared helpers for custom-skill controllers.
 */
public final class CustomSkillControllerUtil {

    /**
     * Scope keys passed to LLMConfigService when looking up stored configs; SELF is always tried
     * before PUBLIC.
     */
    private static final String SCOPE_SELF = "SELF";
    private static final String SCOPE_PUBLIC = "PUBLIC";

    private CustomSkillControllerUtil() {
    }

    /**
     * Resolves operator identity for custom-skill operations.
     *
     * <p>A non-blank {@code requestedCreatorId} is used as given; otherwise the
     * authenticated BI user is used.</p>
     */
    public static String resolveCreatorId(String requestedCreatorId, HttpServletRequest request) {
        // An explicit creator ID takes priority over the logged-in user, so callers pass null or
        // blank to get the session identity.
        if (!StringUtils.isBlank(requestedCreatorId)) {
            return requestedCreatorId;
        }
        return resolveCreatorId(request);
    }

    /**
     * Resolves the authenticated BI identity.
     */
    public static String resolveCreatorId(HttpServletRequest request) {
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        return userAuthority.getUserId();
    }

    /**
     * Copies only the exception's error code and message, under the errorType and errorMessage
     * keys.
     */
    public static JSONObject buildAiErrorPayload(CustomSkillAiException exception) {
        JSONObject response = new JSONObject();
        response.put("errorType", exception.getErrorCode());
        response.put("errorMessage", exception.getErrorMsg());
        return response;
    }

    public static JSONObject resolveModerationLlmConfig(JSONObject requestedLlmConfig, HttpServletRequest request,
                                                        LLMConfigService llmConfigService, String logPrefix) {
        // A non-empty request config is returned as given, without the name, key and endpoint
        // checks applied to stored configs.
        if (requestedLlmConfig != null && !requestedLlmConfig.isEmpty()) {
            logModerationLlmConfig(logPrefix, "REQUEST", requestedLlmConfig);
            return requestedLlmConfig;
        }

        // The user authority is built once here and reused for both scope queries.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
        JSONObject selfScoped = firstInlineLlmConfig(llmConfigService.queryLLMConfigsByScope(SCOPE_SELF, userAuthority));
        if (selfScoped != null) {
            logModerationLlmConfig(logPrefix, SCOPE_SELF, selfScoped);
            return selfScoped;
        }

        // PUBLIC configs are queried only when no SELF config has a name, API key and endpoint.
        JSONObject publicScoped = firstInlineLlmConfig(llmConfigService.queryLLMConfigsByScope(SCOPE_PUBLIC, userAuthority));
        if (publicScoped != null) {
            logModerationLlmConfig(logPrefix, SCOPE_PUBLIC, publicScoped);
            return publicScoped;
        }

        FineLoggerFactory.getLogger().info("{} security scan model selected, source=BUILTIN_DEFAULT", logPrefix);
        // Null tells the caller that no config qualified, which the log above labels
        // BUILTIN_DEFAULT.
        return null;
    }

    private static void logModerationLlmConfig(String logPrefix, String source, JSONObject llmConfig) {
        // Only the use and model values are logged; api_key and base_url are left out.
        FineLoggerFactory.getLogger().info("{} security scan model selected, source={}, provider={}, model={}",
                logPrefix, source, llmConfig == null ? null : llmConfig.getString("use"),
                llmConfig == null ? null : llmConfig.getString("model"));
    }

    private static JSONObject firstInlineLlmConfig(java.util.List<LLMConfigBean> llmConfigs) {
        // A null or empty list yields null; otherwise the first bean passing every check wins, so
        // list order decides which config is used.
        if (llmConfigs == null || llmConfigs.isEmpty()) {
            return null;
        }
        for (LLMConfigBean llmConfigBean : llmConfigs) {
            if (llmConfigBean == null) {
                continue;
            }
            // A bean with a blank name, API key or endpoint is skipped, and the search moves on to
            // the next one.
            if (StringUtils.isBlank(llmConfigBean.getName())
                    || StringUtils.isBlank(llmConfigBean.getApiKey())
                    || StringUtils.isBlank(llmConfigBean.getEndPoint())) {
                continue;
            }

            JSONObject llmConfig = new JSONObject();
            llmConfig.put("use", resolveLlmUse(llmConfigBean.getProtocol()));
            // Values are trimmed so leading or trailing whitespace in stored settings is not
            // passed on in the payload.
            llmConfig.put("model", llmConfigBean.getName().trim());
            llmConfig.put("api_key", llmConfigBean.getApiKey().trim());
            llmConfig.put("base_url", llmConfigBean.getEndPoint().trim());
            // api_version is added only when it is set, so configs without one have no such key.
            if (StringUtils.isNotBlank(llmConfigBean.getApiVersion())) {
                llmConfig.put("api_version", llmConfigBean.getApiVersion().trim());
            }
            return llmConfig;
        }
        return null;
    }

    private static String resolveLlmUse(String protocol) {
        // The AZURE provider maps to AzureChatOpenAI; any other result from fromString maps to
        // ChatOpenAI.
        LLMConfigProviderEnum provider = LLMConfigProviderEnum.fromString(protocol);
        if (LLMConfigProviderEnum.AZURE == provider) {
            return "langchain_openai:AzureChatOpenAI";
        }
        return "langchain_openai:ChatOpenAI";
    }
}

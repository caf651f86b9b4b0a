package com.solberix.plugin.dora.agent.core.llm;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tool name compliance utility. Tool names must match [a-zA-Z0-9_.-], max 64 chars.
 * Non-compliant names are translated via LLM, cached, and applied to tools and messages.
 */
public final class ToolNameTranslator {

    private ToolNameTranslator() {
    }

    // ==================== 规则检查与 Sanitize ====================

    /**
     * Check if a tool name conforms to the spec: only [a-zA-Z0-9_.-], max 64 chars.
     */
    public static boolean isValidToolName(String name) {
        if (name == null || name.isEmpty() || name.length() > 64) {
            return false;
        }
        // The check runs per UTF-16 char, so any non-ASCII char, such as a CJK character, fails.
        for (char c : name.toCharArray()) {
            if (!((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fallback sanitize: replace invalid characters (including spaces) with Uxxxx encoding, and enforce max 64 chars.
     */
    public static String sanitizeToolName(String originalName) {
        if (originalName == null || originalName.isEmpty()) {
            return "tool";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : originalName.toCharArray()) {
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '.' || c == '-') {
                sb.append(c);
            } else {
                // Each invalid char becomes 'U' plus its uppercase hex code with no padding. For
                // example, a space (0x20) becomes "U20", so one non-ASCII char can grow to five
                // chars.
                sb.append('U').append(Integer.toHexString(c).toUpperCase());
            }
        }
        String safe = sb.toString();
        if (safe.isEmpty()) {
            safe = "tool";
        }
        // Cutting to 64 chars can make two different originals sanitize to the same name.
        // buildFullMapping resolves such clashes with numeric suffixes.
        if (safe.length() > 64) {
            safe = safe.substring(0, 64);
        }
        return safe;
    }

    // ==================== LLM 翻译 ====================

    /**
     * Build the LLM prompt for batch translation of non-compliant tool names.
     */
    public static String buildTranslationPrompt(List<String> names) {
        JSONArray namesArray = new JSONArray();
        // The names go out as a JSON array so that quotes and non-ASCII text reach the model
        // intact.
        namesArray.addAll(names);
        return "Translate the following function/tool names to valid English identifiers.\n"
                + "Rules: only use characters [a-zA-Z0-9_.-], max 64 chars, prefer snake_case, preserve semantic meaning.\n"
                + "Respond ONLY with a compact JSON object mapping each original name to its safe English identifier, no explanation.\n"
                + "Example: {\"图表可视化\": \"chart_visualization\", \"销售数据\": \"sales_data\"}\n"
                + "Names to translate: " + namesArray.toJSONString();
    }

    /**
     * Parse the LLM response content to extract the name mapping.
     */
    public static Map<String, String> parseToolNameMapping(String content, List<String> names) {
        if (content == null) {
            throw new RuntimeException("Null content in LLM tool name translation response");
        }
        String trimmed = content.trim();
        // The model may wrap the object in prose or code fences. Only the span from the first '{'
        // to the last '}' is parsed.
        int jsonStart = trimmed.indexOf('{');
        int jsonEnd = trimmed.lastIndexOf('}');
        if (jsonStart < 0 || jsonEnd <= jsonStart) {
            throw new RuntimeException("No JSON object found in LLM response: " + trimmed);
        }
        String json = trimmed.substring(jsonStart, jsonEnd + 1);
        JSONObject mapping = JSONObject.parseObject(json);

        Map<String, String> result = new HashMap<>();
        // Only the requested names are kept, and only values that pass isValidToolName. Anything
        // the model omitted or returned invalid is missing from the result and is left to
        // translateAndCache's fallback.
        for (String original : names) {
            String safe = mapping.getString(original);
            if (safe != null && isValidToolName(safe)) {
                result.put(original, safe);
            }
        }
        return result;
    }

    /**
     * Invert originalToSafe map to safeToOriginal for restoring tool call names.
     */
    public static Map<String, String> invertMap(Map<String, String> map) {
        // If two keys share a value, the later entry in iteration order wins. The values from
        // buildFullMapping are unique, so its output inverts without loss.
        Map<String, String> inverted = new HashMap<>();
        if (map == null) {
            return inverted;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }

    // ==================== 流程编排 ====================

    /**
     * Scan tools for non-compliant names not already in cache.
     */
    public static List<String> findUncachedNonCompliantNames(List<DoraLlmTool> tools, Map<String, String> cache) {
        List<String> result = new ArrayList<>();
        if (tools == null) {
            return result;
        }
        for (DoraLlmTool tool : tools) {
            String name = tool.getName();
            // A cached name was translated earlier. A name repeated across tools is listed once
            // per tool. The cache must not be null.
            if (!isValidToolName(name) && !cache.containsKey(name)) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Build the full originalToSafe mapping for all tools.
     * Each tool gets a safe name (as is, via cache hit or sanitizeToolName), with deduplication.
     */
    public static Map<String, String> buildFullMapping(List<DoraLlmTool> tools, Map<String, String> cache) {
        Map<String, String> mapping = new HashMap<>();
        if (tools == null) {
            return mapping;
        }
        Map<String, Boolean> usedNames = new HashMap<>();
        for (DoraLlmTool tool : tools) {
            String original = tool.getName();
            String safe;
            // A valid name is kept as is even if the cache has an entry for it.
            if (isValidToolName(original)) {
                safe = original;
            } else if (cache.containsKey(original)) {
                safe = cache.get(original);
            } else {
                safe = sanitizeToolName(original);
            }
            // Ensure uniqueness
            if (usedNames.containsKey(safe)) {
                int i = 2;
                while (usedNames.containsKey(withSuffix(safe, i))) {
                    i++;
                }
                safe = withSuffix(safe, i);
            }
            usedNames.put(safe, Boolean.TRUE);
            mapping.put(original, safe);
        }
        return mapping;
    }

    private static String withSuffix(String base, int i) {
        String suffix = "_" + i;
        int max = 64 - suffix.length();
        return (base.length() > max ? base.substring(0, max) : base) + suffix;
    }

    /**
     * Apply name mapping to both tools and messages (in-place mutation of passed objects).
     */
    public static void applyMapping(List<DoraLlmTool> tools, List<DoraLlmMessage> messages,
                                     Map<String, String> originalToSafe) {
        if (originalToSafe == null || originalToSafe.isEmpty()) {
            return;
        }

        // Apply to tool definitions
        if (tools != null) {
            for (DoraLlmTool tool : tools) {
                String safe = originalToSafe.get(tool.getName());
                if (safe != null && !safe.equals(tool.getName())) {
                    tool.setName(safe);
                }
            }
        }

        // Apply to historical tool calls in assistant messages
        if (messages != null) {
            for (DoraLlmMessage msg : messages) {
                // Historical calls are renamed too, so they match the tool names sent in the same
                // request.
                if ("assistant".equals(msg.getRole()) && msg.getToolCalls() != null) {
                    for (DoraLlmToolCall tc : msg.getToolCalls()) {
                        String safe = originalToSafe.get(tc.getName());
                        if (safe != null && !safe.equals(tc.getName())) {
                            tc.setName(safe);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restore original tool call names in the invoke result (safe name → original name).
     */
    public static void restoreToolCallNames(DoraLLMInvokeResult result, Map<String, String> safeToOriginal) {
        if (result == null || result.getToolCalls() == null || safeToOriginal == null || safeToOriginal.isEmpty()) {
            return;
        }
        for (DoraLlmToolCall tc : result.getToolCalls()) {
            // Names not in the map are left unchanged.
            String original = safeToOriginal.get(tc.getName());
            if (original != null) {
                tc.setName(original);
            }
        }
    }

    /**
     * Translate the given names via LLM → update cache.
     * If LLM fails, fallback to sanitizeToolName (log only, do not throw).
     */
    public static void translateAndCache(List<String> namesToTranslate,
                                          DoraLLmGateway gateway,
                                          LLMClientConfig config,
                                          UserAuthority userAuthority,
                                          Map<String, String> cache) {
        String prompt = buildTranslationPrompt(namesToTranslate);
        DoraLlmMessage userMsg = DoraLlmMessage.builder()
                .role("user")
                .content(prompt)
                .build();

        List<DoraLlmMessage> messages = new ArrayList<>();
        messages.add(userMsg);

        // Gateway and parse exceptions are logged and swallowed, so translation never fails the
        // caller.
        try {
            DoraLLMInvokeResult result = gateway.chat(messages, config, userAuthority);
            // An unsuccessful or empty result is not logged; it just falls through to the
            // fallback.
            if (result != null && result.isSuccess() && result.getContent() != null) {
                Map<String, String> translations = parseToolNameMapping(result.getContent(), namesToTranslate);
                cache.putAll(translations);
                FineLoggerFactory.getLogger().info("[ToolNameUtils] LLM translated {} tool names, cached", translations.size());
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ToolNameUtils] Tool name LLM translation failed, fallback to encoding", e);
        }

        // For any still-missing names, fill with sanitize fallback
        for (String name : namesToTranslate) {
            if (!cache.containsKey(name)) {
                cache.put(name, sanitizeToolName(name));
            }
        }
    }
}

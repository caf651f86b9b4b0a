/*
 * Reads the parser host, the parser port and the default service address from JVM system
 * properties, each falling back to a fixed default, and logs which source supplied the value.
 */
package com.solberix.plugin.copilot;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

/**
 * 跟 aiCloud 相关的配置项通过jvm opts取得,未配置时使用默认值.
 */
public final class DefaultAIAddressProvider {
    private static final String KEY_HOST = "FINE_DORA_AI_HOST";
    private static final String KEY_PORT = "FINE_DORA_AI_PORT";
    private static final String KEY_URL = "FINE_DORA_AI_URL";

    private static final String DEFAULT_HOST = "";
    private static final String DEFAULT_PORT = "";
    private static final String DEFAULT_URL = "http://203.0.113.10:7666/v1";

    private DefaultAIAddressProvider() {
    }

    public static String getDefaultParserHost() {
        return resolveProperty(KEY_HOST, DEFAULT_HOST, "fine-chat-bi-parser-bi7 host");
    }

    public static String getDefaultParserPort() {
        return resolveProperty(KEY_PORT, DEFAULT_PORT, "fine-chat-bi-parser-bi7 port");
    }

    public static String getDefaultFineAIAddress() {
        return resolveProperty(KEY_URL, DEFAULT_URL, "fine-ai-bi7 default address");
    }

    /**
     * Looks up a JVM system property, set with -D, not an environment variable. An empty value
     * counts as unset, and both branches log the label, the key and the value returned.
     */
    private static String resolveProperty(String key, String defaultValue, String label) {
        String value = System.getProperty(key);
        if (StringUtils.isNotEmpty(value)) {
            FineLoggerFactory.getLogger().info("parser env from jvm opts resolved: {} using resolved: {}={}", label, key, value);
            return value;
        }
        FineLoggerFactory.getLogger().info("parser env from jvm opts not found: {} using default: {}={}", label, key, defaultValue);
        return defaultValue;
    }
}

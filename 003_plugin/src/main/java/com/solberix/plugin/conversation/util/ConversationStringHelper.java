/*
 * Removes every UUID-shaped run of hex digits from a text and keeps the rest.
 */
package com.solberix.plugin.conversation.util;

import java.util.regex.Pattern;

/**
 * 字符串处理
 */
public class ConversationStringHelper {

    /**
     * Matches 8-4-4-4-12 hex groups in either letter case, with no word boundaries, so a UUID
     * inside a longer token is removed too.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private ConversationStringHelper() {
    }

    /**
     * 去掉文本中的 UUID，保留其余部分，例如 "销售额-" 加一个 UUID 得到 "销售额-"
     */
    public static String extractNonUUIDParts(String text) {
        if (text == null) {
            return null;
        }
        // Null passes through as null.
        return UUID_PATTERN.matcher(text).replaceAll("");
    }
}

/*
 * Holds the size limits, the text-extension set and the small path and map helpers that both
 * resolvers use, so local and remote references truncate, name and label artifacts the same way.
 */
package com.solberix.plugin.dora.agent.service.chat.resource;

import com.fr.stable.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 两条解析轨道之间共享的字段映射助手。 */
final class ShareReferenceMappingSupport {

    /** userQuery 与 finalAnswer 的最大字符数。 */
    static final int MAX_USER_QUERY = 2000;
    static final int MAX_FINAL_ANSWER = 4000;

    /** 内联产物源码的最大字符数。 */
    static final int MAX_INLINE_SOURCE = 12000;

    /**
     * This is a per-share cap on artifact entries. For example, a sixth path gets no entry and its
     * extension does not reach outputFormats.
     */
    static final int MAX_ARTIFACTS = 5;

    /** 可内联源码的文本产物扩展名。 */
    static final Set<String> TEXT_ARTIFACT_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "html", "htm", "md", "markdown", "txt", "csv", "json", "svg"));

    private ShareReferenceMappingSupport() {
    }

    /**
     * A null or empty extension gives "artifact", and "csv" gives "csv artifact".
     */
    static String artifactHint(String extension) {
        return StringUtils.isEmpty(extension) ? "artifact" : extension + " artifact";
    }

    /**
     * The extension comes from the file name only, so dots in directory names are ignored, and it
     * is lower-cased. For example, "out/Report.HTML" gives "html", while "dir.v2/README" and "a."
     * give null.
     */
    static String extensionOf(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        String name = fileNameOf(path);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase();
    }

    /**
     * Only '/' counts as a separator. A path without one is returned whole.
     */
    static String fileNameOf(String path) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * The text must not be null. Both resolvers check isNotEmpty before calling this.
     */
    static String truncate(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }

    static void putIfPresent(Map<String, Object> target, String key, String value) {
        if (StringUtils.isNotEmpty(value)) {
            target.put(key, value);
        }
    }
}

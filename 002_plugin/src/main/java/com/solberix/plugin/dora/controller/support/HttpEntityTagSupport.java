/*
 * Decides whether a request's If-None-Match header matches the current entity tag.
 * matchesIfNoneMatch splits the header on commas and trims each candidate. It compares the
 * candidate with the current tag after both go through normalize. normalize drops a leading W/ and
 * rejects any value not wrapped in double quotes, so the weak W/"v1" and the strong "v1" compare
 * equal.
 */
package com.solberix.plugin.dora.controller.support;

/**
 * HTTP ETag 参数解析支持。
 */
public final class HttpEntityTagSupport {
    private static final String WEAK_PREFIX = "W/";

    private HttpEntityTagSupport() {
    }

    /**
     * 判断浏览器 If-None-Match 是否命中当前实体版本。
     * <p>
     * 支持单个强 ETag、逗号分隔列表以及 * 通配符；弱 ETag 会去掉 W/ 前缀后参与匹配。
     *
     * @param ifNoneMatch 浏览器请求头
     * @param currentEntityTag 当前实体版本 ETag
     * @return true 表示资源版本未变化
     */
    public static boolean matchesIfNoneMatch(String ifNoneMatch, String currentEntityTag) {
        String normalizedCurrentTag = normalize(currentEntityTag);
        // A null header, or a current tag such as abc without quotes, never matches, even when the
        // header is *.
        if (ifNoneMatch == null || normalizedCurrentTag == null) {
            return false;
        }
        String[] candidates = ifNoneMatch.split(",");
        for (String candidate : candidates) {
            String trimmedCandidate = candidate.trim();
            if ("*".equals(trimmedCandidate)) {
                return true;
            }
            if (normalizedCurrentTag.equals(normalize(trimmedCandidate))) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String entityTag) {
        if (entityTag == null) {
            return null;
        }
        String normalized = entityTag.trim();
        if (normalized.startsWith(WEAK_PREFIX)) {
            normalized = normalized.substring(WEAK_PREFIX.length()).trim();
        }
        if (normalized.length() < 2 || normalized.charAt(0) != '"' || normalized.charAt(normalized.length() - 1) != '"') {
            return null;
        }
        return normalized;
    }
}

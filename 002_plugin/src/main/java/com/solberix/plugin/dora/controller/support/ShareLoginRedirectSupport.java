/*
 * Builds the post-login redirect URL for a dora share link. It looks up the share type in a fixed,
 * unmodifiable route map and appends the share id to the servlet base and that route. An unknown
 * or null type, or a null or empty id, yields an empty Optional. So does an id holding any
 * character other than letters, digits, underscore or hyphen.
 */
package com.solberix.plugin.dora.controller.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * 收口 dora 分享链接在未登录场景下的跳转规则。
 */
public final class ShareLoginRedirectSupport {
    private static final Pattern SHARE_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");
    private static final Map<String, String> SHARE_ROUTE_MAP;

    static {
        Map<String, String> routeMap = new HashMap<String, String>();
        routeMap.put("conversation", "/dora/chat/share/");
        routeMap.put("artifact", "/dora/chat/fileshare/");
        routeMap.put("library", "/dora/chat/library/fileshare/");
        SHARE_ROUTE_MAP = Collections.unmodifiableMap(routeMap);
    }

    private ShareLoginRedirectSupport() {
    }

    /**
     * 根据分享类型与分享 id 构造登录后跳转地址。
     *
     * @param fineServletUrl SolbeRix servlet 基础路径
     * @param shareType 分享类型
     * @param shareId 分享 id
     * @return 合法时返回跳转地址；否则返回空
     */
    public static Optional<String> buildRedirectUrl(String fineServletUrl, String shareType, String shareId) {
        String shareRoute = SHARE_ROUTE_MAP.get(shareType);
        if (shareRoute == null || shareId == null || !SHARE_ID_PATTERN.matcher(shareId).matches()) {
            return Optional.empty();
        }
        // For example, base /x, type artifact and id a_1 give /x/dora/chat/fileshare/a_1.
        return Optional.of(fineServletUrl + shareRoute + shareId);
    }
}

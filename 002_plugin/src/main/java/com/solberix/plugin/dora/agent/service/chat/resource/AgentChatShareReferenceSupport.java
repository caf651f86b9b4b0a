/*
 * Turns share links found in the request parameters into structured reference maps and returns a
 * copy of the parameters with those maps added. normalizeParameters reads the link list and uses a
 * regex to pull a base address and a share id from each link. It skips ids it has already seen and
 * passes each new one to resolveShare until the cap is reached. resolveShare tries the in-instance
 * resolver first and calls the remote resolver only when the local result is empty. Any exception
 * is logged and treated as no result. The caller's map is never modified.
 */
package com.solberix.plugin.dora.agent.service.chat.resource;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将 {@code parameters.referenceShareUrls} 中的分享链接解析为结构化引用，
 * 以 {@code referenceSharesResolved} 写入参数副本。
 *
 * <p>解析分两步：</p>
 * <ol>
 *   <li>先尝试从本实例读取分享快照与产物，构建结构化引用上下文；</li>
 *   <li>否则通过 agent-core 分享详情 + 产物内容接口以相同结构获取引用。
 *       非文本产物或取不到内容时，仅给出摘要提示。
 *   </li>
 * </ol>
 */
public final class AgentChatShareReferenceSupport {

    /** 入站请求参数中的引用分享链接列表键。 */
    public static final String REFERENCE_SHARE_URLS_KEY = "referenceShareUrls";

    /** 解析结果写入参数时使用的键。 */
    public static final String REFERENCE_SHARES_RESOLVED_KEY = "referenceSharesResolved";

    /**
     * Group 1 is the scheme-and-host prefix, matched lazily up to the first "/dora/chat/share/".
     * Group 2 is the share id, limited to letters, digits, underscore and hyphen. The pattern is
     * anchored only at the start, so any path or query text after the id is ignored.
     */
    private static final Pattern SHARE_LINK_PATTERN = Pattern.compile(
            "^(https?://[^\\s]+?)/dora/chat/share/([A-Za-z0-9_-]+)");

    /**
     * Only successful resolutions count toward this cap. With the value 1, the loop stops at the
     * first link that resolves, and links that fail before it are simply passed over.
     */
    private static final int MAX_REFERENCE_SHARES = 1;

    private static final LocalShareReferenceResolver LOCAL_RESOLVER = new LocalShareReferenceResolver();
    private static final RemoteShareReferenceResolver REMOTE_RESOLVER = new RemoteShareReferenceResolver();

    private AgentChatShareReferenceSupport() {
    }

    /**
     * Returns the same instance when the map is null or empty, when the link key does not hold a
     * List, or when no link resolves. Otherwise it returns a new map that carries the resolved
     * list.
     */
    public static Map<String, Object> normalizeParameters(Map<String, Object> parameters,
                                                          UserAuthority userAuthority) {
        if (parameters == null || parameters.isEmpty()) {
            return parameters;
        }
        Object raw = parameters.get(REFERENCE_SHARE_URLS_KEY);
        if (!(raw instanceof List)) {
            return parameters;
        }
        List<Map<String, Object>> resolvedShares = new ArrayList<Map<String, Object>>();
        Set<String> seenShareIds = new HashSet<String>();
        for (Object item : (List<?>) raw) {
            if (!(item instanceof String)) {
                continue;
            }
            // Entries that are not strings, and strings that do not match the pattern after
            // trimming, are skipped before any lookup.
            Matcher matcher = SHARE_LINK_PATTERN.matcher(((String) item).trim());
            if (!matcher.find()) {
                continue;
            }
            // 仅取链接中 /dora/chat/share 之前的前缀作为远程基地址，
            // 接口路径和查询串由服务端固定。
            String apiBase = matcher.group(1);
            String shareId = matcher.group(2);
            // 重复、超出引用数上限或畸形的条目静默忽略，以免一个坏 URL 导致整次回答失败。
            if (!seenShareIds.add(shareId)) {
                continue;
            }
            // The id is recorded as seen before resolving, so a repeated link is not retried even
            // if its first attempt failed.
            resolveShare(apiBase, shareId, userAuthority).ifPresent(resolvedShares::add);
            if (resolvedShares.size() >= MAX_REFERENCE_SHARES) {
                break;
            }
        }
        if (resolvedShares.isEmpty()) {
            return parameters;
        }
        // The copy keeps the caller's key order, and the result key is added last.
        Map<String, Object> result = new LinkedHashMap<String, Object>(parameters);
        result.put(REFERENCE_SHARES_RESOLVED_KEY, resolvedShares);
        return result;
    }

    private static Optional<Map<String, Object>> resolveShare(String apiBase, String shareId,
                                                              UserAuthority userAuthority) {
        try {
            // 优先读本实例；仅 miss 时降级走远程拉取。
            Optional<Map<String, Object>> local = LOCAL_RESOLVER.resolve(shareId, userAuthority);
            if (local.isPresent()) {
                return local;
            }
            return REMOTE_RESOLVER.resolve(apiBase, shareId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Resolve reference share failed, shareId={}",
                    shareId, e);
            return Optional.empty();
        }
    }
}

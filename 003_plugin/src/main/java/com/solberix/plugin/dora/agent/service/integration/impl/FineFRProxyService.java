/*
 * Forwards GET and POST calls to a remote instance on behalf of a Dora user. Each call asks
 * FineFRAuthContext to resolve the base URL and bearer token for the user and connection, builds
 * the target URL, logs it and hands the request to FineFRHttpClient. The client's raw response is
 * returned unchanged.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.skill.fr.FineFRAuthContext;
import com.solberix.plugin.dora.agent.service.skill.fr.FineFRHttpClient;
import com.fr.log.FineLoggerFactory;

/**
 * FR 代理服务：透传 Dora 接口到目标 FR 实例。
 * 认证上下文从 {@link FineFRAuthContext} 获取。
 *
 */
@AutoBind
public class FineFRProxyService {

    private final FineFRAuthContext authContext = ConversationContext.getBean(FineFRAuthContext.class);
    private final FineFRHttpClient httpClient = ConversationContext.getBean(FineFRHttpClient.class);

    public FineFRHttpClient.RawResponse proxyGet(String doraUserId, String frConnId,
                                                  String path, String queryString) {
        FineFRAuthContext.Resolved auth = authContext.resolve(doraUserId, frConnId);
        String url = buildTargetUrl(auth.baseUrl, path, queryString);
        FineLoggerFactory.getLogger().info("[FRProxy] GET {}", url);
        return httpClient.rawGet(url, auth.bearerToken);
    }

    public FineFRHttpClient.RawResponse proxyPost(String doraUserId, String frConnId,
                                                  String path, String queryString, String body) {
        FineFRAuthContext.Resolved auth = authContext.resolve(doraUserId, frConnId);
        String url = buildTargetUrl(auth.baseUrl, path, queryString);
        FineLoggerFactory.getLogger().info("[FRProxy] POST {}", url);
        return httpClient.rawPost(url, body, auth.bearerToken);
    }

    private String buildTargetUrl(String baseUrl, String path, String queryString) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        if (!baseUrl.endsWith("/") && !path.startsWith("/")) sb.append("/");
        sb.append(path);
        // The query string is appended exactly as given, with no encoding; null or empty adds no
        // '?'.
        if (queryString != null && !queryString.isEmpty()) sb.append("?").append(queryString);
        return sb.toString();
    }
}

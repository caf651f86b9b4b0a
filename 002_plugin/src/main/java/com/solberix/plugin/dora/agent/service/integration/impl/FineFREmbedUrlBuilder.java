/*
 * Builds a browser URL that enters the report server through its embed endpoint, carrying the
 * user's bearer token and a redirect to a template preview. The base URL and token come from
 * FineFRAuthContext.resolve for the given user and connection. The redirect is a host-relative
 * path made of the base URL's path, a viewer path chosen by file extension, the encoded template
 * as viewlet, and every parameter except sessionID. sessionID is moved onto the outer URL instead.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.skill.fr.FineFRAuthContext;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

@AutoBind
public class FineFREmbedUrlBuilder {

    private final FineFRAuthContext authContext;

    public FineFREmbedUrlBuilder() {
        this.authContext = ConversationContext.getBean(FineFRAuthContext.class);
    }

    public String buildEmbedUrl(String doraUserId, String frConnId, String templatePath,
                                Map<String, String> parameters) {
        FineFRAuthContext.Resolved auth = authContext.resolve(doraUserId, frConnId);

        String basePath = URI.create(auth.baseUrl).getPath();
        if (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        StringBuilder reportPath = new StringBuilder(basePath)
                .append(previewViewPath(templatePath))
                .append("?viewlet=");
        reportPath.append(urlEncode(templatePath));
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // sessionID is left out of the redirect here and added to the outer URL further
                // down.
                if ("sessionID".equals(entry.getKey())) {
                    continue;
                }
                reportPath.append("&")
                        .append(urlEncode(entry.getKey())).append("=").append(urlEncode(entry.getValue()));
            }
        }

        StringBuilder url = new StringBuilder();
        url.append(auth.baseUrl);
        if (!auth.baseUrl.endsWith("/")) {
            url.append("/");
        }
        url.append("ai/api/embed?fine_auth_token=").append(urlEncode(auth.bearerToken));
        // The whole redirect is encoded as one value so its own & and = do not split the outer
        // query. As a result, parameter values inside it end up encoded twice.
        url.append("&redirect=").append(urlEncode(reportPath.toString()));
        if (parameters != null && parameters.containsKey("sessionID")) {
            url.append("&sessionID=").append(urlEncode(parameters.get("sessionID")));
        }
        return url.toString();
    }

    /** 按模板类型决定仪表盘前端入口：.fvs → duchamp(大屏)、.frm → form(表单)、其它 → report(普通组件) */
    static String previewViewPath(String templatePath) {
        // Matching ignores case, so "A.FVS" also opens the duchamp viewer, and a null path uses
        // the report viewer.
        if (templatePath == null) {
            return "/view/report";
        }
        String lower = templatePath.toLowerCase();
        if (lower.endsWith(".fvs")) {
            return "/view/duchamp";
        }
        if (lower.endsWith(".frm")) {
            return "/view/form";
        }
        return "/view/report";
    }

    /**
     * Null becomes an empty string and spaces become "+". Every Java platform supports UTF-8, so
     * the catch branch is not reached.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value != null ? value : "";
        }
    }
}

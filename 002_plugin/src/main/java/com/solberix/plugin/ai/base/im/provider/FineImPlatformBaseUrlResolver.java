/*
 * Works out the base URL for each of five IM endpoints (Feishu, two DingTalk APIs and two WeCom
 * ones) from pluggable providers. resolve loads the providers once per call and sorts them by
 * descending priority. For each endpoint separately, it takes the first provider value that is
 * non-blank and reduces to a bare scheme-and-authority origin, otherwise it falls back to the
 * public default constant. RuntimeExceptions from loading, from a priority lookup or from a single
 * provider are logged and skipped rather than propagated.
 */
package com.solberix.plugin.ai.base.im.provider;

import com.solberix.plugin.ai.base.dto.im.ImPlatformBaseUrlsDTO;
import com.solberix.plugin.dora.extension.im.ImPlatformBaseUrlProvider;
import com.fr.decision.ExtraDecisionClassManager;
import com.fr.log.FineLoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * 聚合 IM 平台 BaseURL Provider。
 *
 * <p>优先级高的 Provider 先生效，某个 Provider 返回空值时继续尝试下一个。</p>
 */
public class FineImPlatformBaseUrlResolver {

    public static final String DEFAULT_FEISHU_BASE_URL = "https://open.feishu.cn";
    public static final String DEFAULT_DINGTALK_OPEN_API_BASE_URL = "https://api.dingtalk.com";
    public static final String DEFAULT_DINGTALK_OAPI_BASE_URL = "https://oapi.dingtalk.com";
    public static final String DEFAULT_WECOM_WEB_SOCKET_BASE_URL = "wss://openws.work.weixin.qq.com";
    public static final String DEFAULT_WECOM_OPEN_API_BASE_URL = "https://qyapi.weixin.qq.com";

    /**
     * Invoked on every resolve, so a provider registered later is seen by the next resolve call.
     */
    private final Supplier<Set<ImPlatformBaseUrlProvider>> providerSupplier;

    public FineImPlatformBaseUrlResolver() {
        // The default source is the decision platform's extension registry, queried under the
        // ImPlatformBaseUrlProvider key.
        this(() -> ExtraDecisionClassManager.getInstance().getArray("ImPlatformBaseUrlProvider"));
    }

    /**
     * Lets code in the same package supply the provider set directly instead of using the
     * registry.
     */
    FineImPlatformBaseUrlResolver(Supplier<Set<ImPlatformBaseUrlProvider>> providerSupplier) {
        this.providerSupplier = providerSupplier;
    }

    public ImPlatformBaseUrlsDTO resolve() {
        List<ImPlatformBaseUrlProvider> providers = loadProviders();
        // Only the WeCom WebSocket endpoint accepts wss or ws; the other four accept https or
        // http.
        return ImPlatformBaseUrlsDTO.builder()
                .feishuBaseUrl(resolve(providers, ImPlatformBaseUrlProvider::getFeishuBaseUrl,
                        DEFAULT_FEISHU_BASE_URL, "feishu", "https", "http"))
                .dingtalkOpenApiBaseUrl(resolve(providers, ImPlatformBaseUrlProvider::getDingtalkOpenApiBaseUrl,
                        DEFAULT_DINGTALK_OPEN_API_BASE_URL, "dingtalk_open_api", "https", "http"))
                .dingtalkOapiBaseUrl(resolve(providers, ImPlatformBaseUrlProvider::getDingtalkOapiBaseUrl,
                        DEFAULT_DINGTALK_OAPI_BASE_URL, "dingtalk_oapi", "https", "http"))
                .wecomWebSocketBaseUrl(resolve(providers, ImPlatformBaseUrlProvider::getWecomWebSocketBaseUrl,
                        DEFAULT_WECOM_WEB_SOCKET_BASE_URL, "wecom_websocket", "wss", "ws"))
                .wecomOpenApiBaseUrl(resolve(providers, ImPlatformBaseUrlProvider::getWecomOpenApiBaseUrl,
                        DEFAULT_WECOM_OPEN_API_BASE_URL, "wecom_open_api", "https", "http"))
                .build();
    }

    /**
     * Returns an empty list on a load failure or on a null or empty set, which makes every
     * endpoint use its default.
     */
    private List<ImPlatformBaseUrlProvider> loadProviders() {
        Set<ImPlatformBaseUrlProvider> providerSet;
        try {
            providerSet = providerSupplier.get();
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Load IM platform base URL providers failed", e);
            return Collections.emptyList();
        }
        if (providerSet == null || providerSet.isEmpty()) {
            return Collections.emptyList();
        }
        // The set is copied so it can be sorted. For example, A and B at priority 5 and C at 10
        // sort to C, A, B. The comparator may call getPriority several times per provider during
        // the sort.
        List<ImPlatformBaseUrlProvider> providers = new ArrayList<>(providerSet);
        // 按优先级降序，优先级相同时按类名排序
        providers.sort(Comparator.comparingInt(this::resolvePriority).reversed()
                .thenComparing(provider -> provider.getClass().getName()));
        return providers;
    }

    /**
     * A provider whose getPriority throws is ranked at 0 and stays eligible for every endpoint.
     */
    private int resolvePriority(ImPlatformBaseUrlProvider provider) {
        try {
            return provider.getPriority();
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("Resolve IM platform base URL provider priority failed, provider={}",
                    provider.getClass().getName(), e);
            return 0;
        }
    }

    /**
     * Each endpoint scans the same sorted list independently, so different providers can win
     * different endpoints.
     */
    private String resolve(List<ImPlatformBaseUrlProvider> providers, Function<ImPlatformBaseUrlProvider, String> valueResolver,
                           String defaultValue, String endpointName, String... allowedSchemes) {
        for (ImPlatformBaseUrlProvider provider : providers) {
            String candidate;
            try {
                candidate = valueResolver.apply(provider);
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error(e.getMessage());
                FineLoggerFactory.getLogger().error("Resolve IM platform base URL failed, endpoint={}, provider={}",
                        endpointName, provider.getClass().getName(), e);
                continue;
            }
            // A blank value means this provider does not set the endpoint, and the next provider
            // is tried.
            if (candidate == null || candidate.trim().isEmpty()) {
                continue;
            }
            String normalized = normalizeOrigin(candidate, allowedSchemes);
            // An invalid value is logged with its raw text and skipped instead of failing the
            // whole endpoint.
            if (normalized == null) {
                FineLoggerFactory.getLogger().error("Skip invalid IM platform base URL, endpoint={}, provider={}, baseUrl={}",
                        endpointName, provider.getClass().getName(), candidate);
                continue;
            }
            FineLoggerFactory.getLogger().info("Resolved IM platform base URL, endpoint={}, provider={}, baseUrl={}",
                    endpointName, provider.getClass().getName(), normalized);
            return normalized;
        }
        // Reached when no provider yields a usable value, including when the list is empty.
        return defaultValue;
    }

    private String normalizeOrigin(String value, String... allowedSchemes) {
        try {
            URI uri = new URI(value.trim());
            String scheme = uri.getScheme();
            String path = uri.getRawPath();
            // getPort is -1 when no port is given, which passes the range check; only values above
            // 65535 are rejected.
            if (!isAllowedScheme(scheme, allowedSchemes)
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (path != null && !path.isEmpty() && !"/".equals(path))
                    || uri.getPort() > 65535) {
                return null;
            }
            return scheme.toLowerCase(Locale.ENGLISH) + "://" + uri.getRawAuthority();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Matching ignores case, and a null scheme, as for input without a "scheme:" prefix, is
     * rejected.
     */
    private boolean isAllowedScheme(String scheme, String... allowedSchemes) {
        if (scheme == null) {
            return false;
        }
        for (String allowedScheme : allowedSchemes) {
            if (allowedScheme.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Builds the same reference map shape by calling the share detail and artifact content HTTP
 * endpoints under the base address taken from the link. resolve checks the base host, fetches the
 * detail, and unwraps its "data" object. It accepts only shares whose visibility is "public",
 * ignoring case. It then derives the query, the answer and the artifact list from the JSON
 * messages. Artifact paths come from present_files tool calls, and each text artifact costs one
 * more request. Every request goes through one lazily built RestTemplate with short timeouts and
 * redirects turned off. Network, parse and host-check failures become null or an empty Optional.
 */
package com.solberix.plugin.dora.agent.service.chat.resource;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RestTemplate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * 通过 agent-core 分享详情 + 产物内容接口获取远程分享会话引用的解析器。
 *
 * <p>产物路径取自消息 tool_calls 中的 {@code present_files}，并附加安全校验：</p>
 * <ul>
 *   <li><b>SSRF</b> —— {@link #isSafeRemoteHost} 在连接前校验 apiBase 协议与解析后的
 *       IP（拒绝回环、链路本地、通配与组播地址）。云元数据链路（169.254.169.254）由
 *       {@link InetAddress#isLinkLocalAddress()} 拦截。</li>
 *   <li><b>可见性</b> —— 仅接受 {@code public} 的分享。</li>
 * </ul>
 */
final class RemoteShareReferenceResolver {

    /**
     * These paths are appended directly to the base. The share id and artifact path travel as
     * URL-encoded query parameters.
     */
    private static final String DETAIL_API = "/ai/agent/share/snapshot/detail";
    private static final String ARTIFACT_CONTENT_API = "/ai/agent/share/snapshot/artifact/content";
    private static final String VISIBILITY_PUBLIC = "public";
    private static final String PRESENT_FILES_TOOL = "present_files";
    /**
     * Timeouts apply per request. A detail call plus MAX_ARTIFACTS text fetches is at most six
     * sequential requests.
     */
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 3000;

    /**
     * Declared volatile so the double-checked lazy setup in getClient publishes a fully built
     * client to other threads.
     */
    private static volatile RestTemplate sharedClient;

    /**
     * resolve does not catch exceptions from JSON access. resolveShare in
     * AgentChatShareReferenceSupport catches anything thrown here and logs it.
     */
    Optional<Map<String, Object>> resolve(String apiBase, String shareId) {
        if (!isSafeRemoteHost(apiBase)) {
            FineLoggerFactory.getLogger().info(
                    "Reject unsafe remote share reference host, apiBase={}", apiBase);
            return Optional.empty();
        }
        JSONObject data = fetchDetail(apiBase, shareId);
        if (data == null) {
            return Optional.empty();
        }
        String visibility = data.getString("visibility");
        // A missing or non-public visibility rejects the share. That is why the result can store
        // the constant "public".
        if (visibility == null || !VISIBILITY_PUBLIC.equalsIgnoreCase(visibility)) {
            return Optional.empty();
        }
        JSONArray messages = data.getJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            return Optional.empty();
        }

        Map<String, Object> turn = new LinkedHashMap<String, Object>();
        // The query is taken scanning forward and the answer scanning backward. Both are already
        // truncated by their helpers, so no further truncation happens here.
        String userQuery = firstHumanQuery(messages);
        if (StringUtils.isNotEmpty(userQuery)) {
            turn.put("userQuery", userQuery);
        }
        String finalAnswer = lastAiAnswer(messages);
        if (StringUtils.isNotEmpty(finalAnswer)) {
            turn.put("finalAnswer", finalAnswer);
        }
        List<String> outputFormats = new ArrayList<String>();
        List<Map<String, Object>> artifacts = buildArtifacts(apiBase, shareId, messages, outputFormats);
        turn.put("outputFormats", outputFormats);
        turn.put("skillNames", new ArrayList<String>());

        Map<String, Object> resolved = new LinkedHashMap<String, Object>();
        resolved.put("shareId", shareId);
        resolved.put("visibility", VISIBILITY_PUBLIC);
        JSONObject agentInfo = data.getJSONObject("agentInfo");
        if (agentInfo != null) {
            ShareReferenceMappingSupport.putIfPresent(resolved, "agentId", agentInfo.getString("id"));
            ShareReferenceMappingSupport.putIfPresent(resolved, "agentName", agentInfo.getString("name"));
        }
        resolved.put("turns", new ArrayList<Map<String, Object>>(Collections.singletonList(turn)));
        resolved.put("artifacts", artifacts);
        return Optional.of(resolved);
    }

    /**
     * 拒绝非 http(s) 方案、无主机、或任何解析地址为回环/链路本地/通配/组播的 apiBase，
     * 例如 {@code http://127.0.0.1:8080/admin} 或 {@code http://169.254.169.254/latest/...}（云元数据）。
     */
    static boolean isSafeRemoteHost(String apiBase) {
        if (StringUtils.isEmpty(apiBase)) {
            return false;
        }
        try {
            // new URL only parses the text. getAllByName does a DNS lookup, and an unknown host
            // ends in the catch and returns false.
            URL url = new URL(apiBase);
            String scheme = url.getProtocol();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            String host = url.getHost();
            if (StringUtils.isEmpty(host)) {
                return false;
            }
            // Every address returned for the host must pass. If any one of several is loopback,
            // link-local, wildcard or multicast, the whole base is rejected.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isLoopbackAddress()
                        || address.isLinkLocalAddress()
                        || address.isAnyLocalAddress()
                        || address.isMulticastAddress()) {
                    return false;
                }
            }
            return true;
        } catch (MalformedURLException | UnknownHostException e) {
            return false;
        }
    }

    /**
     * Paths arrive already de-duplicated and in first-seen message order. This loop breaks as soon
     * as MAX_ARTIFACTS entries exist. Entries, outputFormats and the inline or hint choice follow
     * the same rules as the local resolver.
     */
    private List<Map<String, Object>> buildArtifacts(String apiBase, String shareId,
                                                     JSONArray messages, List<String> outputFormats) {
        List<Map<String, Object>> artifacts = new ArrayList<Map<String, Object>>();
        List<String> paths = collectPresentFilePaths(messages);
        for (String path : paths) {
            if (artifacts.size() >= ShareReferenceMappingSupport.MAX_ARTIFACTS) {
                break;
            }
            String extension = ShareReferenceMappingSupport.extensionOf(path);
            if (StringUtils.isNotEmpty(extension) && !outputFormats.contains(extension)) {
                outputFormats.add(extension);
            }
            Map<String, Object> artifact = new LinkedHashMap<String, Object>();
            artifact.put("fileName", ShareReferenceMappingSupport.fileNameOf(path));
            artifact.put("extension", extension);
            if (StringUtils.isNotEmpty(extension)
                    && ShareReferenceMappingSupport.TEXT_ARTIFACT_EXTENSIONS.contains(extension)) {
                String source = fetchArtifactContent(apiBase, shareId, path);
                if (StringUtils.isNotEmpty(source)) {
                    if (source.length() > ShareReferenceMappingSupport.MAX_INLINE_SOURCE) {
                        source = source.substring(0, ShareReferenceMappingSupport.MAX_INLINE_SOURCE);
                    }
                    artifact.put("inlineSource", source);
                } else {
                    artifact.put("summaryHint", ShareReferenceMappingSupport.artifactHint(extension));
                }
            } else {
                artifact.put("summaryHint", ShareReferenceMappingSupport.artifactHint(extension));
            }
            artifacts.add(artifact);
        }
        return artifacts;
    }

    private JSONObject fetchDetail(String apiBase, String shareId) {
        // The regex limits the share id to characters that URL encoding leaves unchanged. Artifact
        // paths, by contrast, have "/" encoded as %2F and spaces as "+".
        String url = apiBase + DETAIL_API + "?shareId=" + encode(shareId);
        return extractData(httpGet(url));
    }

    private String fetchArtifactContent(String apiBase, String shareId, String path) {
        String url = apiBase + ARTIFACT_CONTENT_API + "?shareId=" + encode(shareId)
                + "&path=" + encode(path);
        JSONObject data = extractData(httpGet(url));
        return data == null ? null : data.getString("content");
    }

    /**
     * Unwraps the response envelope to its "data" object. An empty body, a missing "data" field or
     * a parse failure gives null, and only the parse failure is logged, at WARN.
     */
    private JSONObject extractData(String body) {
        if (StringUtils.isEmpty(body)) {
            return null;
        }
        try {
            JSONObject root = JSON.parseObject(body);
            if (root == null) {
                return null;
            }
            return root.getJSONObject("data");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("Parse remote share response failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The host is checked again on the full URL right before each request, with a fresh DNS
     * lookup, so the detail call and each artifact call are checked separately. Exceptions,
     * including the error RestTemplate's default handler throws for 4xx and 5xx responses, become
     * null.
     */
    private String httpGet(String url) {
        if (!isSafeRemoteHost(url)) {
            return null;
        }
        try {
            HttpHeaders headers = new HttpHeaders();
            HttpEntity<String> response = getClient().exchange(
                    url, HttpMethod.GET, new HttpEntity<String>(headers), String.class);
            return response.getBody();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info(
                    "Fetch remote share failed, url={}, reason={}", url, e.getMessage());
            return null;
        }
    }

    /**
     * Uses double-checked locking, so the client is built once and then shared by all instances.
     * The prepareConnection override turns off redirect following, so a 3xx response is not
     * followed to a Location host that never went through isSafeRemoteHost.
     */
    private static RestTemplate getClient() {
        if (sharedClient == null) {
            synchronized (RemoteShareReferenceResolver.class) {
                if (sharedClient == null) {
                    SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory() {
                        @Override
                        protected void prepareConnection(HttpURLConnection connection, String httpMethod)
                                throws IOException {
                            super.prepareConnection(connection, httpMethod);
                            connection.setInstanceFollowRedirects(false);
                        }
                    };
                    factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    factory.setReadTimeout(READ_TIMEOUT_MS);
                    sharedClient = new RestTemplate(factory);
                }
            }
        }
        return sharedClient;
    }

    /**
     * Returns the first human message with non-empty text, cut to MAX_USER_QUERY characters.
     * Returns null if none exists.
     */
    private String firstHumanQuery(JSONArray messages) {
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message == null || !"human".equalsIgnoreCase(message.getString("type"))) {
                continue;
            }
            String text = stringifyContent(message.get("content"));
            if (StringUtils.isNotEmpty(text)) {
                return ShareReferenceMappingSupport.truncate(text, ShareReferenceMappingSupport.MAX_USER_QUERY);
            }
        }
        return null;
    }

    /**
     * Scans from the end, so the answer is the last AI message with non-empty text, cut to
     * MAX_FINAL_ANSWER characters.
     */
    private String lastAiAnswer(JSONArray messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            JSONObject message = messages.getJSONObject(i);
            if (message == null || !"ai".equalsIgnoreCase(message.getString("type"))) {
                continue;
            }
            String text = stringifyContent(message.get("content"));
            if (StringUtils.isNotEmpty(text)) {
                return ShareReferenceMappingSupport.truncate(text, ShareReferenceMappingSupport.MAX_FINAL_ANSWER);
            }
        }
        return null;
    }

    /**
     * Gathers paths from both toolCalls and invalidToolCalls of every message. The LinkedHashSet
     * drops repeats but keeps first-seen order; for example, a.md, b.csv, a.md becomes [a.md,
     * b.csv].
     */
    private List<String> collectPresentFilePaths(JSONArray messages) {
        Set<String> paths = new LinkedHashSet<String>();
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message == null) {
                continue;
            }
            collectFromToolCalls(message.getJSONArray("toolCalls"), paths);
            collectFromToolCalls(message.getJSONArray("invalidToolCalls"), paths);
        }
        return new ArrayList<String>(paths);
    }

    /**
     * Tool names are compared ignoring case. Args may arrive as a JSON object or as a JSON string,
     * and entries without a filepaths array are skipped.
     */
    private void collectFromToolCalls(JSONArray toolCalls, Set<String> paths) {
        if (toolCalls == null) {
            return;
        }
        for (int i = 0; i < toolCalls.size(); i++) {
            JSONObject toolCall = toolCalls.getJSONObject(i);
            if (toolCall == null || !PRESENT_FILES_TOOL.equalsIgnoreCase(toolCall.getString("name"))) {
                continue;
            }
            JSONObject args = toArgsObject(toolCall.get("args"));
            if (args == null) {
                continue;
            }
            JSONArray filepaths = args.getJSONArray("filepaths");
            if (filepaths == null) {
                continue;
            }
            for (int j = 0; j < filepaths.size(); j++) {
                String path = filepaths.getString(j);
                if (StringUtils.isNotEmpty(path)) {
                    paths.add(path.trim());
                }
            }
        }
    }

    /**
     * A string that fails to parse, and any other type, returns null, so that tool call
     * contributes no paths.
     */
    private JSONObject toArgsObject(Object args) {
        if (args instanceof JSONObject) {
            return (JSONObject) args;
        }
        if (args instanceof String) {
            try {
                return JSON.parseObject((String) args);
            } catch (Exception ignore) {
                return null;
            }
        }
        return null;
    }

    /**
     * Follows the local resolver's rules, except that a JSONObject block adds its "text" only when
     * that text is non-empty.
     */
    private String stringifyContent(Object content) {
        if (content == null) {
            return null;
        }
        if (content instanceof String) {
            return ((String) content).trim();
        }
        if (content instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            JSONArray blocks = (JSONArray) content;
            for (int i = 0; i < blocks.size(); i++) {
                Object block = blocks.get(i);
                if (block instanceof JSONObject) {
                    String text = ((JSONObject) block).getString("text");
                    if (StringUtils.isNotEmpty(text)) {
                        sb.append(text);
                    }
                } else if (block instanceof String) {
                    sb.append((String) block);
                }
            }
            return sb.length() == 0 ? null : sb.toString().trim();
        }
        return String.valueOf(content).trim();
    }

    /**
     * UTF-8 is a required charset in every Java runtime, so the fallback that returns the raw
     * value is not expected to be reached.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}

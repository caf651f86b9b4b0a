/*
 * Builds a table, once for the enum's single instance, that maps each HTTP verb and normalized
 * endpoint path to the access annotation guarding it. A request URL is then matched against those
 * paths as Ant patterns. The constructor scans every registered controller class and joins the
 * class-level RequestMapping path with each method's mapping path. It keeps only endpoints that
 * carry the annotation on the method or on the class. A lookup returns the annotation of the most
 * specific matching pattern. Stored paths and request URLs pass through the same normalizer, so
 * their slashes agree.
 */
package com.solberix.plugin.conversation.auth;

import com.solberix.plugin.conversation.ControllerRegister;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.util.AntPathMatcher;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.PutMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public enum ConversationHttpAuthContext {
    INSTANCE;

    /**
     * Creates buckets for the four supported verbs only; any other verb name finds no bucket, so
     * its lookups return null.
     */
    private static Map<String, Map<String, ConversationVisitRefer>> initConversationVisitReferMap() {
        Map<String, Map<String, ConversationVisitRefer>> map = new HashMap<>();
        map.put("GET", new HashMap<>());
        map.put("POST", new HashMap<>());
        map.put("PUT", new HashMap<>());
        map.put("DELETE", new HashMap<>());
        return map;
    }

    private final Map<String, Map<String, ConversationVisitRefer>> conversationVisitReferMap = initConversationVisitReferMap();

    /**
     * Any exception thrown during the scan is logged and swallowed, which leaves the table with
     * whatever entries were added before it.
     */
    ConversationHttpAuthContext() {
        try {
            for (Class<?> controllerClass : ControllerRegister.getControllerClasses()) {
                RequestMapping requestMapping = controllerClass.getAnnotation(RequestMapping.class);
                ConversationVisitRefer controllerVisitRefer = controllerClass.getAnnotation(ConversationVisitRefer.class);
                // Expects each controller class to carry a RequestMapping with at least one value;
                // only the first value is used as the base path.
                String basePath = requestMapping.value()[0];

                for (Method method : controllerClass.getMethods()) {
                    String methodPath = getMethodPath(method);
                    if (methodPath != null) {
                        // Plain concatenation can leave doubled or trailing slashes, for example
                        // "/qa/" + "/list"; normalizing below turns that into "/qa/list".
                        String fullPath = basePath + methodPath;
                        String normalizedPathString = normalizeUrlPath(fullPath);

                        ConversationVisitRefer methodVisitRefer = method.getAnnotation(ConversationVisitRefer.class);
                        // A method-level annotation takes precedence over the class-level one.
                        // Endpoints with neither are not stored, so lookups for them return null
                        // and the auth service treats them as open.
                        if (methodVisitRefer != null || controllerVisitRefer != null) {
                            ConversationVisitRefer finalRefer = methodVisitRefer == null ? controllerVisitRefer : methodVisitRefer;

                            // The verb is picked in the order GET, POST, PUT, DELETE. If two
                            // endpoints share a verb and a normalized path, the later put
                            // overwrites the earlier one.
                            if (method.isAnnotationPresent(GetMapping.class)) {
                                conversationVisitReferMap.get("GET").put(normalizedPathString, finalRefer);
                            } else if (method.isAnnotationPresent(PostMapping.class)) {
                                conversationVisitReferMap.get("POST").put(normalizedPathString, finalRefer);
                            } else if (method.isAnnotationPresent(PutMapping.class)) {
                                conversationVisitReferMap.get("PUT").put(normalizedPathString, finalRefer);
                            } else if (method.isAnnotationPresent(DeleteMapping.class)) {
                                conversationVisitReferMap.get("DELETE").put(normalizedPathString, finalRefer);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Init conversation http auth context error", e);
        }
    }

    /**
     * Returns null when url is null, when the verb has no bucket (names are matched
     * case-sensitively against GET, POST, PUT and DELETE), or when no stored pattern matches.
     */
    public ConversationVisitRefer getConversationVisitRefer(String method, String url) {
        if (url == null) {
            return null;
        }
        AntPathMatcher pathMatcher = new AntPathMatcher();
        String normalizedUrl = normalizeUrlPath(url);
        Map<String, ConversationVisitRefer> methodMap = conversationVisitReferMap.get(method);
        if (methodMap != null) {
            String bestMatch = null;
            Comparator<String> comparator = pathMatcher.getPatternComparator(normalizedUrl);
            for (String path : methodMap.keySet()) {
                // The strict less-than keeps the first pattern seen when two compare equal, and
                // HashMap iteration order decides which pattern that is.
                if (pathMatcher.match(path, normalizedUrl)
                        && (bestMatch == null || comparator.compare(path, bestMatch) < 0)) {
                    bestMatch = path;
                }
            }
            if (bestMatch != null) {
                return methodMap.get(bestMatch);
            }
        }
        return null;
    }

    /**
     * Example: "\api//qa/" becomes "/api//qa/", then "/api/qa/", then "/api/qa"; an empty string
     * and "/" both become "/".
     */
    private static String normalizeUrlPath(String path) {
        if (path == null) {
            return null;
        }
        // 将反斜杠替换为正斜杠
        String normalized = path.replace('\\', '/');
        // 将多个连续的斜杠替换为单个斜杠
        normalized = normalized.replaceAll("/+", "/");
        // 去除末尾的斜杠（如果路径长度大于1）
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            // The length check above keeps a lone "/" from being stripped to an empty string.
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // 如果路径为空字符串，返回根路径 "/"
        if (normalized.isEmpty()) {
            return "/";
        }
        return normalized;
    }

    /**
     * Checks POST, GET, PUT, DELETE in that order and returns the first value of the first
     * annotation found. An annotation with no value yields "", which puts the endpoint at the
     * controller's base path. Null marks a method that is not an endpoint.
     */
    private String getMethodPath(Method method) {
        PostMapping postMapping = method.getAnnotation(PostMapping.class);
        if (postMapping != null) {
            return postMapping.value().length > 0 ? postMapping.value()[0] : "";
        }
        GetMapping getMapping = method.getAnnotation(GetMapping.class);
        if (getMapping != null) {
            return getMapping.value().length > 0 ? getMapping.value()[0] : "";
        }
        PutMapping putMapping = method.getAnnotation(PutMapping.class);
        if (putMapping != null) {
            return putMapping.value().length > 0 ? putMapping.value()[0] : "";
        }
        DeleteMapping deleteMapping = method.getAnnotation(DeleteMapping.class);
        if (deleteMapping != null) {
            return deleteMapping.value().length > 0 ? deleteMapping.value()[0] : "";
        }
        return null;
    }
}

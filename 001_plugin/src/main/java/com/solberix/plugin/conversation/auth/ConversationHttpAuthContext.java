/*
 * Builds a table from HTTP verb to normalized request path to the ConversationVisitRefer guarding
 * it, by reflecting over the registered controller classes, and answers lookups against it. The
 * constructor joins each controller's class-level RequestMapping path with each method's mapping
 * path. It stores the method's refer, or the class's refer when the method has none.
 * getConversationVisitRefer then matches an incoming URL against the stored paths as Ant patterns.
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

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public enum ConversationHttpAuthContext {
    /**
     * Enum singleton: the table is filled when the enum is first initialized and is only read
     * afterwards.
     */
    INSTANCE;

    private static Map<String, Map<String, ConversationVisitRefer>> initConversationVisitReferMap() {
        Map<String, Map<String, ConversationVisitRefer>> map = new HashMap<>();
        map.put("GET", new HashMap<>());
        map.put("POST", new HashMap<>());
        map.put("PUT", new HashMap<>());
        map.put("DELETE", new HashMap<>());
        return map;
    }

    /**
     * Field initializers run before the constructor body, so all four verb maps exist when the
     * constructor fills them; keys are upper-case verbs and lookups are case-sensitive.
     */
    private final Map<String, Map<String, ConversationVisitRefer>> conversationVisitReferMap = initConversationVisitReferMap();

    ConversationHttpAuthContext() {
        try {
            for (Class<?> controllerClass : ControllerRegister.getControllerClasses()) {
                RequestMapping requestMapping = controllerClass.getAnnotation(RequestMapping.class);
                ConversationVisitRefer controllerVisitRefer = controllerClass.getAnnotation(ConversationVisitRefer.class);
                // Only the first class-level path is used; a controller without RequestMapping
                // throws here, and the catch below then ends registration for every controller not
                // yet processed.
                String basePath = requestMapping.value()[0];
                for (Method method : controllerClass.getMethods()) {
                    String methodPath = getMethodPath(method);
                    if (methodPath != null) {
                        String fullPath = basePath + methodPath;
                        // Normalizing collapses duplicate separators and dot segments, so "/chat/"
                        // + "/ask" is stored as "/chat/ask"; on Windows the stored string uses
                        // backslashes, which is why lookups convert the URL's slashes.
                        Path normalizedPath = Paths.get(fullPath).normalize();
                        String normalizedPathString = normalizedPath.toString();
                        ConversationVisitRefer methodVisitRefer = method.getAnnotation(ConversationVisitRefer.class);
                        // Endpoints with no refer on either the method or the class are left out,
                        // so lookups for them return null.
                        if (methodVisitRefer == null && controllerVisitRefer == null) {
                            continue;
                        }
                        if (methodVisitRefer == null) {
                            methodVisitRefer = controllerVisitRefer;
                        }
                        if (method.isAnnotationPresent(GetMapping.class)) {
                            conversationVisitReferMap.get("GET").put(normalizedPathString, methodVisitRefer);
                        } else if (method.isAnnotationPresent(PostMapping.class)) {
                            conversationVisitReferMap.get("POST").put(normalizedPathString, methodVisitRefer);
                        } else if (method.isAnnotationPresent(PutMapping.class)) {
                            conversationVisitReferMap.get("PUT").put(normalizedPathString, methodVisitRefer);
                        } else if (method.isAnnotationPresent(DeleteMapping.class)) {
                            conversationVisitReferMap.get("DELETE").put(normalizedPathString, methodVisitRefer);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Init conversation http auth context error", e);
        }
    }

    /**
     * Returns null for a null URL, a verb outside the four, or no matching path, and
     * FineConversationHttpAuthService.hasAuth treats a null refer as access granted. The map's
     * iteration order is unspecified, so when several patterns match, any one of them may be
     * returned.
     */
    public ConversationVisitRefer getConversationVisitRefer(String method, String url) {
        if (url == null) {
            return null;
        }
        AntPathMatcher pathMatcher = new AntPathMatcher();
        // windows 下分割符为\而非/
        String formattedUrl = url.replace("/", File.separator);
        Map<String, ConversationVisitRefer> methodMap = conversationVisitReferMap.get(method);
        if (methodMap != null) {
            for (String path : methodMap.keySet()) {
                if (pathMatcher.match(path, formattedUrl)) {
                    return methodMap.get(path);
                }
            }
        }
        return null;
    }

    /**
     * Takes the first value of the first mapping found in the order POST, GET, PUT, DELETE; a
     * mapping with no value is skipped, and a method with none yields null and is not registered.
     */
    private String getMethodPath(Method method) {
        PostMapping postMapping = method.getAnnotation(PostMapping.class);
        if (postMapping != null && postMapping.value().length > 0) {
            return postMapping.value()[0];
        }
        GetMapping getMapping = method.getAnnotation(GetMapping.class);
        if (getMapping != null && getMapping.value().length > 0) {
            return getMapping.value()[0];
        }
        PutMapping putMapping = method.getAnnotation(PutMapping.class);
        if (putMapping != null && putMapping.value().length > 0) {
            return putMapping.value()[0];
        }
        DeleteMapping deleteMapping = method.getAnnotation(DeleteMapping.class);
        if (deleteMapping != null && deleteMapping.value().length > 0) {
            return deleteMapping.value()[0];
        }
        return null;
    }
}

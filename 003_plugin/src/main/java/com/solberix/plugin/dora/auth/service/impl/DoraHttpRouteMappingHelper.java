/*
 * Reads Spring-style mapping annotations on a handler method into an HTTP verb and a path list,
 * and joins class-level and method-level paths into one normalized path. All helpers are static
 * and stateless, and the private constructor prevents instances.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.PutMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * HTTP 路由映射辅助工具。
 */
public final class DoraHttpRouteMappingHelper {

    private DoraHttpRouteMappingHelper() {
    }

    /**
     * Checks the GET, POST, PUT and DELETE shortcuts in that order and returns the first one
     * found. A plain RequestMapping counts only when it names exactly one HTTP method. One with no
     * methods or several methods yields null, as does a method with no mapping annotation.
     */
    public static MappingInfo resolveMappingInfo(Method method) {
        GetMapping getMapping = method.getAnnotation(GetMapping.class);
        if (getMapping != null) {
            return new MappingInfo("GET", extractPaths(getMapping.value(), getMapping.path()));
        }
        PostMapping postMapping = method.getAnnotation(PostMapping.class);
        if (postMapping != null) {
            return new MappingInfo("POST", extractPaths(postMapping.value(), postMapping.path()));
        }
        PutMapping putMapping = method.getAnnotation(PutMapping.class);
        if (putMapping != null) {
            return new MappingInfo("PUT", extractPaths(putMapping.value(), putMapping.path()));
        }
        DeleteMapping deleteMapping = method.getAnnotation(DeleteMapping.class);
        if (deleteMapping != null) {
            return new MappingInfo("DELETE", extractPaths(deleteMapping.value(), deleteMapping.path()));
        }
        RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
        if (requestMapping != null && requestMapping.method().length == 1) {
            return new MappingInfo(requestMapping.method()[0].name(), extractPaths(requestMapping.value(), requestMapping.path()));
        }
        return null;
    }

    /**
     * value wins over path when both are set. When neither has entries, the result is a single
     * empty string, so callers still get one path to combine with the class path.
     */
    public static String[] extractPaths(String[] values, String[] paths) {
        if (values != null && values.length > 0) {
            return values;
        }
        if (paths != null && paths.length > 0) {
            return paths;
        }
        return new String[]{""};
    }

    /**
     * Trims both parts, forces a leading slash on the class part, then joins them with exactly one
     * slash at the seam. Examples: ("api/", "/x") gives "/api/x"; ("/api", "x") gives "/api/x";
     * ("/api", "") gives "/api"; (null, "/x") first becomes "/" and then gives "/x".
     */
    public static String normalizePath(String classPath, String methodPath) {
        String normalizedClassPath = classPath == null ? "" : classPath.trim();
        String normalizedMethodPath = methodPath == null ? "" : methodPath.trim();
        if (!normalizedClassPath.startsWith("/")) {
            normalizedClassPath = "/" + normalizedClassPath;
        }
        if (normalizedClassPath.endsWith("/") && normalizedMethodPath.startsWith("/")) {
            return normalizedClassPath.substring(0, normalizedClassPath.length() - 1) + normalizedMethodPath;
        }
        if (!normalizedClassPath.endsWith("/")
                && !normalizedMethodPath.isEmpty()
                && !normalizedMethodPath.startsWith("/")) {
            return normalizedClassPath + "/" + normalizedMethodPath;
        }
        // Reached when exactly one side supplies the slash or the method part is empty; for
        // example ("/api/", "x") yields "/api/x".
        return normalizedClassPath + normalizedMethodPath;
    }

    public static final class MappingInfo {
        private final String method;
        private final List<String> paths;

        public MappingInfo(String method, String[] paths) {
            this.method = method;
            // Arrays.asList gives a fixed-size list backed by the given array, so add and remove
            // throw UnsupportedOperationException.
            this.paths = Arrays.asList(paths);
        }

        public String getMethod() {
            return method;
        }

        public List<String> getPaths() {
            return paths;
        }
    }
}

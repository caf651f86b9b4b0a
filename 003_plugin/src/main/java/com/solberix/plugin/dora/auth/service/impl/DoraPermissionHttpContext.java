/*
 * Builds a route table once, at construction: each entry holds an HTTP verb, an Ant-style path
 * pattern and permission metadata. Entries come from @RestController classes under the dora
 * package that have a class-level RequestMapping and a DoraPermission on the class or the method.
 * match looks up the metadata for an incoming verb and path by scanning that table. The table is
 * filled only in the constructor and only read afterwards, and the path matcher is one shared
 * static instance.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.fr.third.springframework.util.AntPathMatcher;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描Controller上的 @DoraPermission注解
 */
@AutoBind
public class DoraPermissionHttpContext {

    private static final String BASE_SCAN_PACKAGE = "com.solberix.plugin.dora";
    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();
    private final List<RouteMetadata> routeMetadataList = new ArrayList<>();


    public DoraPermissionHttpContext() {
        // Classes without a class-level RequestMapping are skipped entirely, even if their methods
        // are mapped.
        for (Class<?> controllerClass : ConversationClassesScanner.getClassesWithAnnotation(
                DoraPermissionHttpContext.class, RestController.class, BASE_SCAN_PACKAGE)) {
            RequestMapping classRequestMapping = controllerClass.getAnnotation(RequestMapping.class);
            if (classRequestMapping == null) {
                continue;
            }
            String[] classPaths = DoraHttpRouteMappingHelper.extractPaths(
                    classRequestMapping.value(),
                    classRequestMapping.path()
            );
            DoraPermission classPermission = controllerClass.getAnnotation(DoraPermission.class);
            // getDeclaredMethods returns methods declared on the class itself, not inherited ones,
            // and in no fixed order.
            for (Method method : controllerClass.getDeclaredMethods()) {
                DoraHttpRouteMappingHelper.MappingInfo mappingInfo = DoraHttpRouteMappingHelper.resolveMappingInfo(method);
                if (mappingInfo == null) {
                    continue;
                }
                DoraPermission methodPermission = method.getAnnotation(DoraPermission.class);
                // A method-level annotation replaces the class-level one as a whole; attributes
                // are not merged.
                DoraPermission permission = methodPermission != null ? methodPermission : classPermission;
                if (permission == null) {
                    continue;
                }
                DoraAuthSource authSource = methodPermission != null ? methodPermission.authSource() : classPermission.authSource();

                DoraPermissionMetadata metadata = new DoraPermissionMetadata(
                        permission.value(),
                        permission.strategy(),
                        authSource,
                        permission.loginCheckAndRedirectFirst(),
                        permission.tokenResource(),
                        permission.required()
                );
                // Every class path is paired with every method path. Class paths {"/a", "/b"} with
                // method path "x" give "/a/x" and "/b/x", and both entries share the same metadata
                // instance.
                for (String classPath : classPaths) {
                    for (String methodPath : mappingInfo.getPaths()) {
                        String fullPath = DoraHttpRouteMappingHelper.normalizePath(classPath, methodPath);
                        routeMetadataList.add(new RouteMetadata(mappingInfo.getMethod(), fullPath, metadata));
                    }
                }
            }
        }
    }

    public DoraPermissionMetadata match(String method, String path) {
        if (method == null || path == null) {
            return null;
        }
        // Normalizing with an empty class part only ensures a leading slash, so "chat/list" is
        // matched as "/chat/list".
        String normalizedPath = DoraHttpRouteMappingHelper.normalizePath("", path);
        // The first entry whose verb matches case-insensitively and whose pattern matches wins, so
        // overlapping patterns resolve by table order. A null result means no permission rule
        // applies.
        for (RouteMetadata routeMetadata : routeMetadataList) {
            if (!routeMetadata.method.equalsIgnoreCase(method)) {
                continue;
            }
            if (PATH_MATCHER.match(routeMetadata.pathPattern, normalizedPath)) {
                return routeMetadata.metadata;
            }
        }
        return null;
    }

    private static class RouteMetadata {
        private final String method;
        private final String pathPattern;
        private final DoraPermissionMetadata metadata;

        private RouteMetadata(String method, String pathPattern, DoraPermissionMetadata metadata) {
            this.method = method;
            this.pathPattern = pathPattern;
            this.metadata = metadata;
        }
    }
}

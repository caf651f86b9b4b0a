/*
 * Scans REST controllers under the controller package once, at construction, and builds the list
 * of external API permissions, then maps an HTTP method and request path to a permission code. The
 * scan keeps only methods annotated with OpenClawApiPermission, in classes with a class-level
 * RequestMapping, whose combined class and method path starts with /external/api. Each definition
 * is then paired with its path pattern. resolvePermissionCode walks those pairs in scan order and
 * uses Ant-style matching. Both lists are filled only in the constructor; listPermissions hands
 * out a copy.
 */
package com.solberix.plugin.dora.agent.service.integration.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.solberix.plugin.dora.agent.anno.OpenClawApiPermission;
import com.solberix.plugin.dora.agent.bean.key.OpenClawApiPermissionDefinition;
import com.solberix.plugin.dora.auth.service.impl.DoraHttpRouteMappingHelper;
import com.fr.third.springframework.util.AntPathMatcher;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AutoBind
public class OpenClawApiPermissionRegistry {

    private static final String BASE_SCAN_PACKAGE = "com.solberix.plugin.dora.controller";
    private static final String PACKAGE_PREFIX = "com.solberix.plugin.dora";
    private static final String EXTERNAL_API_PREFIX = "/external/api";
    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    /**
     * Holds one entry per definition in permissions, in the same order, so the order of lookups
     * follows the order of the scan.
     */
    private final List<RoutePermission> routePermissions = new ArrayList<RoutePermission>();
    private final List<OpenClawApiPermissionDefinition> permissions = new ArrayList<OpenClawApiPermissionDefinition>();

    public OpenClawApiPermissionRegistry() {
        this.permissions.addAll(scanPermissions());
        for (OpenClawApiPermissionDefinition permission : this.permissions) {
            this.routePermissions.add(new RoutePermission(permission, permission.getPathPattern()));
        }
    }

    /**
     * Returns null when either argument is null or nothing matches. The HTTP method is compared
     * ignoring case, so "get" matches "GET". The first pattern that matches wins, so when two
     * patterns fit one path the one scanned earlier decides the code.
     */
    public String resolvePermissionCode(String method, String path) {
        if (method == null || path == null) {
            return null;
        }

        for (RoutePermission routePermission : this.routePermissions) {
            if (!routePermission.permission.getMethod().equalsIgnoreCase(method)) {
                continue;
            }
            // The request path is normalized with an empty prefix, so it is compared in the same
            // form as the scanned full paths.
            if (PATH_MATCHER.match(routePermission.pathPattern,
                    DoraHttpRouteMappingHelper.normalizePath("", path))) {
                return routePermission.permission.getPermissionCode();
            }
        }
        return null;
    }

    public List<OpenClawApiPermissionDefinition> listPermissions() {
        // Returns a new list so callers cannot add or remove registry entries.
        return new ArrayList<OpenClawApiPermissionDefinition>(this.permissions);
    }

    private List<OpenClawApiPermissionDefinition> scanPermissions() {
        // Keyed by "METHOD#fullPath", so a later method mapping the same verb and path replaces
        // the earlier definition but keeps its first position in the insertion order.
        Map<String, OpenClawApiPermissionDefinition> discoveredPermissions =
                new LinkedHashMap<String, OpenClawApiPermissionDefinition>();

        for (Class<?> controllerClass : ConversationClassesScanner.getClassesWithAnnotation(
                OpenClawApiPermissionRegistry.class,
                RestController.class,
                BASE_SCAN_PACKAGE)) {
            try {
                // Classes outside the package prefix, or without RestController on the class
                // itself, are skipped even if the scanner returned them.
                if (!controllerClass.getName().startsWith(PACKAGE_PREFIX)) {
                    continue;
                }
                if (controllerClass.getAnnotation(RestController.class) == null) {
                    continue;
                }

                RequestMapping classRequestMapping = controllerClass.getAnnotation(RequestMapping.class);
                // A controller with no class-level RequestMapping is skipped whole, even if its
                // methods carry the permission annotation.
                if (classRequestMapping == null) {
                    continue;
                }

                String[] classPaths = DoraHttpRouteMappingHelper.extractPaths(
                        classRequestMapping.value(),
                        classRequestMapping.path());
                // At least one class path must start with /external/api, or none of the class's
                // methods are looked at.
                if (!containsExternalApiPath(classPaths)) {
                    continue;
                }

                // getDeclaredMethods returns only methods declared on this class, so annotated
                // methods inherited from a superclass are not registered.
                for (Method method : controllerClass.getDeclaredMethods()) {
                    OpenClawApiPermission permissionAnnotation =
                            method.getAnnotation(OpenClawApiPermission.class);
                    if (permissionAnnotation == null) {
                        continue;
                    }

                    DoraHttpRouteMappingHelper.MappingInfo mappingInfo =
                            DoraHttpRouteMappingHelper.resolveMappingInfo(method);
                    if (mappingInfo == null) {
                        continue;
                    }

                    // Every class path is joined with every method path. A class mapped to both
                    // "/external/api/a" and another prefix registers only the joined paths that
                    // keep the external prefix.
                    for (String classPath : classPaths) {
                        for (String methodPath : mappingInfo.getPaths()) {
                            String fullPath = DoraHttpRouteMappingHelper.normalizePath(classPath, methodPath);
                            if (!fullPath.startsWith(EXTERNAL_API_PREFIX)) {
                                continue;
                            }

                            // For example, GET with "/external/api/a/list" gives the key
                            // "GET#/external/api/a/list".
                            String dedupeKey = mappingInfo.getMethod() + "#" + fullPath;
                            discoveredPermissions.put(dedupeKey,
                                    new OpenClawApiPermissionDefinition(
                                            permissionAnnotation.permissionCode(),
                                            mappingInfo.getMethod(),
                                            fullPath,
                                            permissionAnnotation.description(),
                                            permissionAnnotation.keyGroup()));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while scanning one class aborts construction of the registry, and
                // the class name is put in the message.
                throw new RuntimeException(
                        "Scan openclaw permission controller failed, class=" + controllerClass.getName(), e);
            }
        }

        return new ArrayList<OpenClawApiPermissionDefinition>(discoveredPermissions.values());
    }

    private boolean containsExternalApiPath(String[] classPaths) {
        for (String classPath : classPaths) {
            // Null entries in the class paths are tolerated and treated as not external.
            if (classPath != null && classPath.startsWith(EXTERNAL_API_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs a definition with the pattern used for matching, which is taken from the definition's
     * own getPathPattern.
     */
    private static class RoutePermission {

        private final OpenClawApiPermissionDefinition permission;
        private final String pathPattern;

        private RoutePermission(OpenClawApiPermissionDefinition permission, String pathPattern) {
            this.permission = permission;
            this.pathPattern = pathPattern;
        }
    }
}

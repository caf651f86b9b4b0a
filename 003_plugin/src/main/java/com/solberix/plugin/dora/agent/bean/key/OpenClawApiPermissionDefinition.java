/*
 * Immutable description of one API permission: a permission code, a method and path pattern, a
 * description and the key group it belongs to. Every field is final and set once through the
 * constructor, and the class exposes only getters.
 */
package com.solberix.plugin.dora.agent.bean.key;

public class OpenClawApiPermissionDefinition {

    private final String permissionCode;
    private final String method;
    private final String pathPattern;
    private final String description;
    private final OpenClawKeyGroup keyGroup;

    /**
     * Stores each argument exactly as given, with no null or format checks, so callers must pass
     * valid values; the object cannot change afterwards.
     */
    public OpenClawApiPermissionDefinition(String permissionCode,
                                           String method,
                                           String pathPattern,
                                           String description,
                                           OpenClawKeyGroup keyGroup) {
        this.permissionCode = permissionCode;
        this.method = method;
        this.pathPattern = pathPattern;
        this.description = description;
        this.keyGroup = keyGroup;
    }

    public String getPermissionCode() {
        return permissionCode;
    }

    public String getMethod() {
        return method;
    }

    public String getPathPattern() {
        return pathPattern;
    }

    public String getDescription() {
        return description;
    }

    public OpenClawKeyGroup getKeyGroup() {
        return keyGroup;
    }
}

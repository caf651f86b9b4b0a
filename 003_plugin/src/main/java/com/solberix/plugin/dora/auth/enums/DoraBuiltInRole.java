/*
 * Defines three fixed roles, each holding a code, a Chinese display name and a description. Text
 * is resolved to a role by matching either the code or the name.
 */
package com.solberix.plugin.dora.auth.enums;

import com.fr.stable.StringUtils;

public enum DoraBuiltInRole {

    SUPER_ADMIN("super_admin", "超级管理员", "平台级超管，拥有全部权限"),

    AGENT_DEVELOPER("agent_developer", "Agent 开发用户", "具备 Agent 与资源开发配置能力"),

    AGENT_USER("agent_user", "Agent 使用用户", "具备前台 Agent 使用能力");

    private final String roleCode;
    private final String roleName;
    private final String description;

    DoraBuiltInRole(String roleCode, String roleName, String description) {
        this.roleCode = roleCode;
        this.roleName = roleName;
        this.description = description;
    }

    /**
     * Scans values() in declaration order and returns the first role whose code or name equals the
     * input, so "agent_user" and "Agent 使用用户" both give AGENT_USER.
     */
    public static DoraBuiltInRole parser(String roleType) {
        for (DoraBuiltInRole builtInRole : values()) {
            if (StringUtils.equals(builtInRole.getRoleCode(), roleType) || StringUtils.equals(builtInRole.getRoleName(), roleType)) {
                return builtInRole;
            }
        }
        // Input that matches neither the code nor the name ends in an exception, not a default,
        // unlike DoraLicensedUserType.parser, which falls back to UNASSIGNED.
        throw new IllegalArgumentException("Unsupported role type: " + roleType);
    }

    public String getRoleCode() {
        return roleCode;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getDescription() {
        return description;
    }
}

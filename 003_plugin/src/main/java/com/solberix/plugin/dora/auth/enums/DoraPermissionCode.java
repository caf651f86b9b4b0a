/*
 * Enumerates the fixed permission catalogue of thirty constants. Each carries a dotted code, a
 * Chinese display name, a resource type, an action and a description. Codes follow resourceType +
 * "." + action, e.g. AGENT_MANAGE_EDIT has resource "agent", action "manage.edit" and code
 * "agent.manage.edit". Six resources (skill, data, knowledge, model, user, permission) each have
 * exactly the four manage actions read, create, edit and delete. The agent resource has those four
 * plus publish and use.read.
 */
package com.solberix.plugin.dora.auth.enums;

public enum DoraPermissionCode {

    /**
     * The only constant whose action is not a manage.* action; every other constant sits under
     * manage.
     */
    AGENT_USE_READ("agent.use.read", "Agent 前台使用读取", "agent", "use.read", "前台 Agent 使用资格"),
    AGENT_MANAGE_READ("agent.manage.read", "Agent 后台读取", "agent", "manage.read", "后台 Agent 管理读取"),
    AGENT_MANAGE_CREATE("agent.manage.create", "Agent 后台创建", "agent", "manage.create", "后台创建 Agent"),
    AGENT_MANAGE_EDIT("agent.manage.edit", "Agent 后台编辑", "agent", "manage.edit", "后台编辑 Agent"),
    AGENT_MANAGE_DELETE("agent.manage.delete", "Agent 后台删除", "agent", "manage.delete", "后台删除 Agent"),
    /**
     * Publish exists only for agents; no other resource type has a publish action.
     */
    AGENT_MANAGE_PUBLISH("agent.manage.publish", "Agent 后台发布", "agent", "manage.publish", "后台发布 Agent"),

    SKILL_MANAGE_READ("skill.manage.read", "技能后台读取", "skill", "manage.read", "后台技能读取"),
    SKILL_MANAGE_CREATE("skill.manage.create", "技能后台创建", "skill", "manage.create", "后台技能创建"),
    SKILL_MANAGE_EDIT("skill.manage.edit", "技能后台编辑", "skill", "manage.edit", "后台技能编辑"),
    SKILL_MANAGE_DELETE("skill.manage.delete", "技能后台删除", "skill", "manage.delete", "后台技能删除"),

    DATA_MANAGE_READ("data.manage.read", "数据后台读取", "data", "manage.read", "后台数据读取"),
    DATA_MANAGE_CREATE("data.manage.create", "数据后台创建", "data", "manage.create", "后台数据创建"),
    DATA_MANAGE_EDIT("data.manage.edit", "数据后台编辑", "data", "manage.edit", "后台数据编辑"),
    DATA_MANAGE_DELETE("data.manage.delete", "数据后台删除", "data", "manage.delete", "后台数据删除"),

    KNOWLEDGE_MANAGE_READ("knowledge.manage.read", "知识后台读取", "knowledge", "manage.read", "后台知识读取"),
    KNOWLEDGE_MANAGE_CREATE("knowledge.manage.create", "知识后台创建", "knowledge", "manage.create", "后台知识创建"),
    KNOWLEDGE_MANAGE_EDIT("knowledge.manage.edit", "知识后台编辑", "knowledge", "manage.edit", "后台知识编辑"),
    KNOWLEDGE_MANAGE_DELETE("knowledge.manage.delete", "知识后台删除", "knowledge", "manage.delete", "后台知识删除"),

    MODEL_MANAGE_READ("model.manage.read", "模型后台读取", "model", "manage.read", "后台模型读取"),
    MODEL_MANAGE_CREATE("model.manage.create", "模型后台创建", "model", "manage.create", "后台模型创建"),
    MODEL_MANAGE_EDIT("model.manage.edit", "模型后台编辑", "model", "manage.edit", "后台模型编辑"),
    MODEL_MANAGE_DELETE("model.manage.delete", "模型后台删除", "model", "manage.delete", "后台模型删除"),

    USER_MANAGE_READ("user.manage.read", "用户后台读取", "user", "manage.read", "后台用户读取"),
    USER_MANAGE_CREATE("user.manage.create", "用户后台创建", "user", "manage.create", "后台用户创建"),
    USER_MANAGE_EDIT("user.manage.edit", "用户后台编辑", "user", "manage.edit", "后台用户编辑"),
    USER_MANAGE_DELETE("user.manage.delete", "用户后台删除", "user", "manage.delete", "后台用户删除"),

    /**
     * Permission configuration is guarded by the same four manage actions as every other non-agent
     * resource.
     */
    PERMISSION_MANAGE_READ("permission.manage.read", "权限后台读取", "permission", "manage.read", "后台权限配置读取"),
    PERMISSION_MANAGE_CREATE("permission.manage.create", "权限后台创建", "permission", "manage.create", "后台权限配置创建"),
    PERMISSION_MANAGE_EDIT("permission.manage.edit", "权限后台编辑", "permission", "manage.edit", "后台权限配置编辑"),
    PERMISSION_MANAGE_DELETE("permission.manage.delete", "权限后台删除", "permission", "manage.delete", "后台权限配置删除");

    /**
     * The code is not built at runtime from resourceType and action; the three are written out
     * separately, so a new constant must keep them consistent by hand.
     */
    private final String code;
    private final String permissionName;
    /**
     * Matches the code's first segment and groups constants, e.g. four constants share "skill" and
     * six share "agent".
     */
    private final String resourceType;
    /**
     * The code with its resource prefix removed, such as "manage.delete"; it contains a dot
     * itself, so splitting a code on the first dot recovers resource and action.
     */
    private final String action;
    private final String description;

    DoraPermissionCode(String code, String permissionName, String resourceType, String action, String description) {
        this.code = code;
        this.permissionName = permissionName;
        this.resourceType = resourceType;
        this.action = action;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }
}

package com.solberix.plugin.copilot;

/**
 * One message of a copilot request. Jackson writes it through the getters, so the getter names
 * are the JSON keys (id, role, content, task, execution_group).
 */
public class CopilotMessageBean {
    private String id;
    private String role;
    private String content;
    private String task;
    private String execution_group;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getExecution_group() {
        return execution_group;
    }

    public void setExecution_group(String execution_group) {
        this.execution_group = execution_group;
    }
}

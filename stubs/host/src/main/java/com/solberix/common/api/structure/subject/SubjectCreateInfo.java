package com.solberix.common.api.structure.subject;

/**
 * Host stand-in: the BI platform's SubjectCreateInfo, with only the members the plug-in calls.
 */
public class SubjectCreateInfo {
    private String id;
    private String name;
    private String creator;
    private int type;
    private long configCreatedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getConfigCreatedTime() {
        return configCreatedTime;
    }

    public void setConfigCreatedTime(long configCreatedTime) {
        this.configCreatedTime = configCreatedTime;
    }
}

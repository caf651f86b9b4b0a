package com.fanruan.datacenter.provider.api.bean.resource.model;

/**
 * Host stand-in: the BI platform's DCSimpleMetricSetResponseBean, with only the members the plug-in calls.
 */
public class DCSimpleMetricSetResponseBean {
    private String id;
    private String name;
    private String parentId;
    private long initTime;
    private boolean usable;
    private String engineType;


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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public long getInitTime() {
        return initTime;
    }

    public void setInitTime(long initTime) {
        this.initTime = initTime;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }
}

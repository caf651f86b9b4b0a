package com.solberix.data.fusion.api.vo.metricset;

/**
 * Host stand-in: the BI platform's MetricSetVO, with only the members the plug-in calls.
 */
public class MetricSetVO {
    private String id;
    private String name;
    private String engineType;
    private long editTime;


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

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public long getEditTime() {
        return editTime;
    }

    public void setEditTime(long editTime) {
        this.editTime = editTime;
    }
}

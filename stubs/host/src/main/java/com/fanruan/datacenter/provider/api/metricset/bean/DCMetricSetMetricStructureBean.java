package com.fanruan.datacenter.provider.api.metricset.bean;

/**
 * Host stand-in: the BI platform's DCMetricSetMetricStructureBean, with only the members the plug-in calls.
 */
public class DCMetricSetMetricStructureBean {
    private String id;
    private String name;
    private String description;
    private String caliberName;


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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCaliberName() {
        return caliberName;
    }

    public void setCaliberName(String caliberName) {
        this.caliberName = caliberName;
    }
}

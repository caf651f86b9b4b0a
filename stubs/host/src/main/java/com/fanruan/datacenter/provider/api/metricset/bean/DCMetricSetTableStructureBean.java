package com.fanruan.datacenter.provider.api.metricset.bean;

import java.util.List;

/**
 * Host stand-in: the BI platform's DCMetricSetTableStructureBean, with only the members the plug-in calls.
 */
public class DCMetricSetTableStructureBean {
    private String id;
    private String name;
    private String engineType;
    private List<DCMetricSetTableFieldStructureBean> fields;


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

    public List<DCMetricSetTableFieldStructureBean> getFields() {
        return fields;
    }

    public void setFields(List<DCMetricSetTableFieldStructureBean> fields) {
        this.fields = fields;
    }
}

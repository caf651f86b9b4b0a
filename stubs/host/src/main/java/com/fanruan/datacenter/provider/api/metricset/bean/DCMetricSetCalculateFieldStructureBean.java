package com.fanruan.datacenter.provider.api.metricset.bean;

/**
 * Host stand-in: the BI platform's DCMetricSetCalculateFieldStructureBean, with only the members the plug-in calls.
 */
public class DCMetricSetCalculateFieldStructureBean {
    private String id;
    private String name;
    private String description;
    private int businessType;
    private int fieldType;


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

    public int getBusinessType() {
        return businessType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}

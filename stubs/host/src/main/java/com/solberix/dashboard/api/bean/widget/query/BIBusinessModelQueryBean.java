package com.solberix.dashboard.api.bean.widget.query;

import java.util.List;

/**
 * Host stand-in: the BI platform's BIBusinessModelQueryBean, with only the members the plug-in calls.
 */
public class BIBusinessModelQueryBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String engineType;

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    private List<ModelOrgFieldBean> fields;

    public List<ModelOrgFieldBean> getFields() {
        return fields;
    }

    public void setFields(List<ModelOrgFieldBean> fields) {
        this.fields = fields;
    }
}

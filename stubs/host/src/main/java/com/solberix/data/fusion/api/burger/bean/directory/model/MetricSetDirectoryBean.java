package com.solberix.data.fusion.api.burger.bean.directory.model;

import com.solberix.data.fusion.api.burger.bean.directory.DirectoryNodeBean;
import com.solberix.data.fusion.api.burger.bean.directory.type.ModelDirectoryType;
import com.solberix.foundation.api.bean.publish.PublishStatus;

/**
 * Host stand-in: the BI platform's MetricSetDirectoryBean, a metric set leaf of a resource directory, with only the members the plug-in calls.
 */
public class MetricSetDirectoryBean extends DirectoryNodeBean {

    private String engineType;
    private PublishStatus status;

    public MetricSetDirectoryBean() {
        setNodeType(ModelDirectoryType.METRIC_SET_MANAGE);
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public PublishStatus getStatus() {
        return status;
    }

    public void setStatus(PublishStatus status) {
        this.status = status;
    }
}

package com.solberix.data.fusion.api.vo.metric;

import com.solberix.data.fusion.api.vo.caliber.metric.MetricCaliberFullVO;

/**
 * Host stand-in: the BI platform's FineMetricFullVO, with only the members the plug-in calls.
 */
public class FineMetricFullVO {
    private String id;
    private String name;
    private String creator;
    private long createTime;
    private MetricCaliberFullVO modelField;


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

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public MetricCaliberFullVO getModelField() {
        return modelField;
    }

    public void setModelField(MetricCaliberFullVO modelField) {
        this.modelField = modelField;
    }
}

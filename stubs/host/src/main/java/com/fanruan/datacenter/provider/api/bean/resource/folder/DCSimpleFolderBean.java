package com.fanruan.datacenter.provider.api.bean.resource.folder;

import com.fanruan.datacenter.provider.api.bean.resource.model.DCSimpleMetricSetResponseBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's DCSimpleFolderBean, with only the members the plug-in calls.
 */
public class DCSimpleFolderBean {
    private String id;
    private String name;
    private String parentId;
    private long initTime;
    private boolean usable;
    private List<DCSimpleFolderBean> folders;
    private MetricSets metricSets;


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

    public List<DCSimpleFolderBean> getFolders() {
        return folders;
    }

    public void setFolders(List<DCSimpleFolderBean> folders) {
        this.folders = folders;
    }

    public MetricSets getMetricSets() {
        return metricSets;
    }

    public void setMetricSets(MetricSets metricSets) {
        this.metricSets = metricSets;
    }

    /**
     * The metric sets of a folder.
     */
    public static class MetricSets {
        private List<DCSimpleMetricSetResponseBean> availableModels;

        public List<DCSimpleMetricSetResponseBean> getAvailableModels() {
            return availableModels;
        }

        public void setAvailableModels(List<DCSimpleMetricSetResponseBean> availableModels) {
            this.availableModels = availableModels;
        }
    }
}

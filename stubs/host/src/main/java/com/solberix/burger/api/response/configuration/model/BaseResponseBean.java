package com.solberix.burger.api.response.configuration.model;

import com.solberix.burger.api.request.configuration.packages.item.PackageOptimizeItemBean;

/**
 * Host stand-in: the BI platform's BaseResponseBean, with only the members the plug-in calls.
 */
public class BaseResponseBean extends PackageOptimizeItemBean {
    private String modelId;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
}

package com.solberix.burger.api.response.configuration.model.dimension;

import com.solberix.burger.api.response.configuration.model.BaseResponseBean;

/**
 * Host stand-in: the BI platform's SimpleDimensionResponseBean, with only the members the plug-in calls.
 */
public class SimpleDimensionResponseBean extends BaseResponseBean {
    private String id;
    private String modelId;
    private boolean constant;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public boolean isConstant() {
        return constant;
    }

    public void setConstant(boolean constant) {
        this.constant = constant;
    }
}

package com.solberix.burger.api.request.configuration.model;

import com.solberix.burger.api.request.configuration.model.BIBusinessModelBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's BIBusinessModelAddRequestBean, with only the members the plug-in calls.
 */
public class BIBusinessModelAddRequestBean {
    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    private List<BIBusinessModelBean> sourceModels;

    public List<BIBusinessModelBean> getSourceModels() {
        return sourceModels;
    }

    public void setSourceModels(List<BIBusinessModelBean> sourceModels) {
        this.sourceModels = sourceModels;
    }
}

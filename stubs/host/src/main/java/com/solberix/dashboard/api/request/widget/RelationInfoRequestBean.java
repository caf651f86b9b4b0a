package com.solberix.dashboard.api.request.widget;

import java.util.List;

/**
 * Host stand-in: the BI platform's RelationInfoRequestBean, with only the members the plug-in calls.
 */
public class RelationInfoRequestBean {
    private List<RelationInfoAnalysisEntityBean> entityBeans;

    public List<RelationInfoAnalysisEntityBean> getEntityBeans() {
        return entityBeans;
    }

    public void setEntityBeans(List<RelationInfoAnalysisEntityBean> entityBeans) {
        this.entityBeans = entityBeans;
    }

    private List<Object> parameters;

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}

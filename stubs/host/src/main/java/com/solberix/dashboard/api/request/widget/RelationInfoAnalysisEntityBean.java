package com.solberix.dashboard.api.request.widget;

import java.util.List;

/**
 * Host stand-in: the BI platform's RelationInfoAnalysisEntityBean, with only the members the plug-in calls.
 */
public class RelationInfoAnalysisEntityBean {
    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    private int engineType;

    public int getEngineType() {
        return engineType;
    }

    public void setEngineType(int engineType) {
        this.engineType = engineType;
    }

    private List<RelationInfoAnalysisFieldBean> analysisIndexBeans;

    public List<RelationInfoAnalysisFieldBean> getAnalysisIndexBeans() {
        return analysisIndexBeans;
    }

    public void setAnalysisIndexBeans(List<RelationInfoAnalysisFieldBean> analysisIndexBeans) {
        this.analysisIndexBeans = analysisIndexBeans;
    }

    private List<RelationInfoAnalysisFieldBean> analysisDimensionBeans;

    public List<RelationInfoAnalysisFieldBean> getAnalysisDimensionBeans() {
        return analysisDimensionBeans;
    }

    public void setAnalysisDimensionBeans(List<RelationInfoAnalysisFieldBean> analysisDimensionBeans) {
        this.analysisDimensionBeans = analysisDimensionBeans;
    }

    private int entityDomainType;

    public int getEntityDomainType() {
        return entityDomainType;
    }

    public void setEntityDomainType(int entityDomainType) {
        this.entityDomainType = entityDomainType;
    }
}

package com.solberix.burger.api.request.configuration.model;

/**
 * Host stand-in: the BI platform's DefaultBIBusinessModelBean, with only the members the plug-in calls.
 */
public class DefaultBIBusinessModelBean extends BIBusinessModelBean {
    private String sourceId;
    private String engineType;
    private String transferName;
    private String creatorBy;
    private long initTime;


    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }

    public String getCreatorBy() {
        return creatorBy;
    }

    public void setCreatorBy(String creatorBy) {
        this.creatorBy = creatorBy;
    }

    public long getInitTime() {
        return initTime;
    }

    public void setInitTime(long initTime) {
        this.initTime = initTime;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }
}

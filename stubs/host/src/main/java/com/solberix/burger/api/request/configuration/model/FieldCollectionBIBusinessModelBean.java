package com.solberix.burger.api.request.configuration.model;

import java.util.List;

/**
 * Host stand-in: the BI platform's FieldCollectionBIBusinessModelBean, with only the members the plug-in calls.
 */
public class FieldCollectionBIBusinessModelBean extends BIBusinessModelBean {
    private List<String> dimensionIds;

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<String> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }

    private List<String> indexIds;

    public List<String> getIndexIds() {
        return indexIds;
    }

    public void setIndexIds(List<String> indexIds) {
        this.indexIds = indexIds;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String transferName;

    public String getTransferName() {
        return transferName;
    }

    public void setTransferName(String transferName) {
        this.transferName = transferName;
    }

    private String engineType;

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }
}

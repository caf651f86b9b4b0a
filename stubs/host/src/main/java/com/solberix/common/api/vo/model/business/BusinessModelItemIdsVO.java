package com.solberix.common.api.vo.model.business;

import java.util.List;

/**
 * Host stand-in: the BI platform's BusinessModelItemIdsVO, with only the members the plug-in calls.
 */
public class BusinessModelItemIdsVO {
    private List<String> dimensionIds;
    private List<String> indexIds;

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public void setDimensionIds(List<String> dimensionIds) {
        this.dimensionIds = dimensionIds;
    }

    public List<String> getIndexIds() {
        return indexIds;
    }

    public void setIndexIds(List<String> indexIds) {
        this.indexIds = indexIds;
    }
}

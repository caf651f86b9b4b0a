package com.solberix.common.api.vo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's FieldCollectionBIBusinessModelVO, with only the members the plug-in calls.
 */
public class FieldCollectionBIBusinessModelVO extends BIBusinessModelVO {
    private List<String> dimensionIds = new ArrayList<>();
    private List<String> indexIds = new ArrayList<>();

    public List<String> getDimensionIds() {
        return dimensionIds;
    }

    public List<String> getIndexIds() {
        return indexIds;
    }
}

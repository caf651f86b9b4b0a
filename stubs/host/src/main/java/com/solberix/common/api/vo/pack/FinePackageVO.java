package com.solberix.common.api.vo.pack;

import com.solberix.common.api.vo.item.BaseItemVO;
import java.util.List;

/**
 * Host stand-in: the BI platform's FinePackageVO, with only the members the plug-in calls.
 */
public class FinePackageVO {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private List<BaseItemVO> childDimensionItems;

    public List<BaseItemVO> getChildDimensionItems() {
        return childDimensionItems;
    }

    public void setChildDimensionItems(List<BaseItemVO> childDimensionItems) {
        this.childDimensionItems = childDimensionItems;
    }

    private List<BaseItemVO> childIndexItems;

    public List<BaseItemVO> getChildIndexItems() {
        return childIndexItems;
    }

    public void setChildIndexItems(List<BaseItemVO> childIndexItems) {
        this.childIndexItems = childIndexItems;
    }
}

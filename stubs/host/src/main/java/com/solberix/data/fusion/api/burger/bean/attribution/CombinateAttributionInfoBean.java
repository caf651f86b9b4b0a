package com.solberix.data.fusion.api.burger.bean.attribution;

import com.solberix.data.fusion.api.burger.bean.ModelElementPublishInfoBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's CombinateAttributionInfoBean, with only the members the plug-in calls.
 */
public class CombinateAttributionInfoBean {
    private List<ModelElementPublishInfoBean> dimensions;

    public List<ModelElementPublishInfoBean> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<ModelElementPublishInfoBean> dimensions) {
        this.dimensions = dimensions;
    }
}

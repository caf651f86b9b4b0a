package com.solberix.data.fusion.api.burger.bean.attribution;

import com.solberix.data.fusion.api.burger.bean.ModelElementPublishInfoBean;

/**
 * Host stand-in: the BI platform's SingleAttributionOperationInfoBean, with only the members the plug-in calls.
 */
public class SingleAttributionOperationInfoBean extends AttributionOperationInfoBean {
    private ModelElementPublishInfoBean index;

    public ModelElementPublishInfoBean getIndex() {
        return index;
    }

    public void setIndex(ModelElementPublishInfoBean index) {
        this.index = index;
    }
}

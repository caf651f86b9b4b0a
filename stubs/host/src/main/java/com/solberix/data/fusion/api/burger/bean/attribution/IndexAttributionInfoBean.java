package com.solberix.data.fusion.api.burger.bean.attribution;

import java.util.List;

/**
 * Host stand-in: the BI platform's IndexAttributionInfoBean, with only the members the plug-in calls.
 */
public class IndexAttributionInfoBean {
    private List<AttributionOperationInfoBean> operations;

    public List<AttributionOperationInfoBean> getOperations() {
        return operations;
    }

    public void setOperations(List<AttributionOperationInfoBean> operations) {
        this.operations = operations;
    }
}

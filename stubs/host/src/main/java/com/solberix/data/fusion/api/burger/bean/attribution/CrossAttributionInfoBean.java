package com.solberix.data.fusion.api.burger.bean.attribution;

import java.util.List;

/**
 * Host stand-in: the BI platform's CrossAttributionInfoBean, with only the members the plug-in calls.
 */
public class CrossAttributionInfoBean {
    private List<CombinateAttributionInfoBean> combinations;

    public List<CombinateAttributionInfoBean> getCombinations() {
        return combinations;
    }

    public void setCombinations(List<CombinateAttributionInfoBean> combinations) {
        this.combinations = combinations;
    }
}

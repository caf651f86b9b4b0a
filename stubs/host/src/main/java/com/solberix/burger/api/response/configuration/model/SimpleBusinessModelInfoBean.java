package com.solberix.burger.api.response.configuration.model;

import java.util.List;

/**
 * Host stand-in: the BI platform's SimpleBusinessModelInfoBean, with only the members the plug-in calls.
 */
public class SimpleBusinessModelInfoBean {
    private List<SimpleBusinessModelItemInfoBean> itemInfos;

    public List<SimpleBusinessModelItemInfoBean> getItemInfos() {
        return itemInfos;
    }

    public void setItemInfos(List<SimpleBusinessModelItemInfoBean> itemInfos) {
        this.itemInfos = itemInfos;
    }
}

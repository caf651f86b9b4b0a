package com.solberix.burger.api.request.configuration.packages.item.optimize;

import com.solberix.burger.api.bean.IdNameBean;

import com.solberix.burger.api.response.configuration.model.BaseResponseBean;

/**
 * Host stand-in: the BI platform's IndexOptimizeItemBean, with only the members the plug-in calls.
 */
public class IndexOptimizeItemBean extends BaseResponseBean {
    private String name;
    private IdNameBean[] path = new IdNameBean[0];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The folders from the root down to this item.
     */
    public IdNameBean[] getPath() {
        return path;
    }

    public void setPath(IdNameBean[] path) {
        this.path = path;
    }
}

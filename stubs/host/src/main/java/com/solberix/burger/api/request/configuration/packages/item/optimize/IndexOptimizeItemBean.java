package com.solberix.burger.api.request.configuration.packages.item.optimize;

import com.solberix.burger.api.bean.IdNameBean;

import com.solberix.burger.api.request.configuration.packages.item.PackageItemBean;

/**
 * Host stand-in: the BI platform's IndexOptimizeItemBean, with only the members the plug-in calls.
 */
public class IndexOptimizeItemBean extends PackageItemBean {
    private String name;
    private IdNameBean[] path = new IdNameBean[0];

    public String getName() {
        return name;
    }

    /**
     * The folders from the root down to this item.
     */
    public IdNameBean[] getPath() {
        return path;
    }
}

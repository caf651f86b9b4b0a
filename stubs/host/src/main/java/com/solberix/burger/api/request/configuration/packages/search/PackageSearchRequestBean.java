package com.solberix.burger.api.request.configuration.packages.search;

/**
 * Host stand-in: the BI platform's PackageSearchRequestBean, with only the members the plug-in calls.
 */
public class PackageSearchRequestBean {

    private int pageSize;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}

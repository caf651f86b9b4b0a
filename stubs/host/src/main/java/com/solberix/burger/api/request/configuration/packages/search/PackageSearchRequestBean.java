package com.solberix.burger.api.request.configuration.packages.search;

/**
 * Host stand-in: the BI platform's PackageSearchRequestBean, with only the members the plug-in calls.
 */
public class PackageSearchRequestBean {

    private int pageSize;

    /**
     * The text that the names of the found dimensions and indexes contain.
     */
    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}

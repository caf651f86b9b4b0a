package com.solberix.burger.api.request.configuration.search;

/**
 * Host stand-in: the BI platform's SearchRequestBean, with only the members the plug-in calls.
 */
public class SearchRequestBean {
    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}

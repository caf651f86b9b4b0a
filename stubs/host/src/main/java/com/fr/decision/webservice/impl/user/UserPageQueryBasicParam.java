package com.fr.decision.webservice.impl.user;

/**
 * Host stand-in: the BI platform's UserPageQueryBasicParam, with only the members the plug-in calls.
 * One page of a user listing: the 1-based page number, the page size and a search keyword.
 */
public class UserPageQueryBasicParam {

    private final int page;

    private final int count;

    private final String keyword;

    public UserPageQueryBasicParam(int page, int count, String keyword) {
        this.page = page;
        this.count = count;
        this.keyword = keyword;
    }

    public int getPage() {
        return page;
    }

    public int getCount() {
        return count;
    }

    public String getKeyword() {
        return keyword;
    }
}

package com.fr.decision.webservice.bean.user;

/**
 * Host stand-in: the BI platform's UserSearchBean, with only the members the plug-in calls.
 */
public class UserSearchBean {

    private int page;
    private int count;
    private String keyword;
    private boolean needTotal;
    private boolean needAdmins;
    private UserAvailableFilter userAvailableFilter;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public boolean isNeedTotal() {
        return needTotal;
    }

    public void setNeedTotal(boolean needTotal) {
        this.needTotal = needTotal;
    }

    public boolean isNeedAdmins() {
        return needAdmins;
    }

    public void setNeedAdmins(boolean needAdmins) {
        this.needAdmins = needAdmins;
    }

    public UserAvailableFilter getUserAvailableFilter() {
        return userAvailableFilter;
    }

    public void setUserAvailableFilter(UserAvailableFilter userAvailableFilter) {
        this.userAvailableFilter = userAvailableFilter;
    }
}

package com.solberix.burger.api.bean.configuration.table.etl.operator.sort;

/**
 * Host stand-in: the BI platform's SortBeanItem, with only the members the plug-in calls.
 */
public class SortBeanItem {
    private String id;
    private int sortType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }
}

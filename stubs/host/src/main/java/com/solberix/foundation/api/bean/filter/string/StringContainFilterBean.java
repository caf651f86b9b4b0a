package com.solberix.foundation.api.bean.filter.string;

import com.solberix.foundation.api.bean.filter.FilterBean;

/**
 * Host stand-in: the BI platform's StringContainFilterBean, with only the members the plug-in calls.
 */
public class StringContainFilterBean extends FilterBean {
    private String filterValue;

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }
}

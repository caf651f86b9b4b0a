package com.solberix.foundation.api.bean.filter.date;

import com.solberix.foundation.api.bean.filter.FilterBean;
import com.solberix.foundation.api.bean.value.string.StringBelongFilterValueBean;

/**
 * Host stand-in: the BI platform's DateBelongStringFilterBean, with only the members the plug-in calls.
 */
public class DateBelongStringFilterBean extends FilterBean {
    private StringBelongFilterValueBean filterValue;

    public StringBelongFilterValueBean getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(StringBelongFilterValueBean filterValue) {
        this.filterValue = filterValue;
    }
}

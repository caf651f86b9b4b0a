package com.solberix.burger.api.bean.configuration.update.setting;

import com.solberix.burger.api.bean.configuration.table.BusinessTableBean;

/**
 * Host stand-in: the BI platform's TableUpdateStatusResultBean, with only the members the plug-in calls.
 */
public class TableUpdateStatusResultBean {
    private boolean hasdata;

    public boolean isHasdata() {
        return hasdata;
    }
    private Long endTime;

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
    private BusinessTableBean table;

    public BusinessTableBean getTable() {
        return table;
    }

    public void setTable(BusinessTableBean table) {
        this.table = table;
    }
}

package com.solberix.burger.api.response.configuration.table;

import com.solberix.burger.api.bean.configuration.table.SimplifiedBusinessTableBean;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's TableCollectionResponseBean, with only the members the plug-in calls.
 */
public class TableCollectionResponseBean {
    private List<SimplifiedBusinessTableBean> availableTables = new ArrayList<>();

    public List<SimplifiedBusinessTableBean> getAvailableTables() {
        return availableTables;
    }

    public void setAvailableTables(List<SimplifiedBusinessTableBean> availableTables) {
        this.availableTables = availableTables;
    }
}

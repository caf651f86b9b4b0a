package com.solberix.dashboard.api.bean.doc.attr;

import java.util.List;

/**
 * Host stand-in: the BI platform's TableAttr, with only the members the plug-in calls.
 */
public class TableAttr {
    private List<Integer> cols;

    public List<Integer> getCols() {
        return cols;
    }

    public void setCols(List<Integer> cols) {
        this.cols = cols;
    }
}

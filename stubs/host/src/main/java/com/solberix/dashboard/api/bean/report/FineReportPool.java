package com.solberix.dashboard.api.bean.report;

import com.solberix.dashboard.api.bean.pool.DataPoolBean;

/**
 * Host stand-in: the BI platform's FineReportPool, with only the members the plug-in calls.
 */
public class FineReportPool {
    private DataPoolBean dataPool;

    public DataPoolBean getDataPool() {
        return dataPool;
    }

    public void setDataPool(DataPoolBean dataPool) {
        this.dataPool = dataPool;
    }
}

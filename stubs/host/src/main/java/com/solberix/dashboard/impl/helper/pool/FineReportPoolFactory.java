package com.solberix.dashboard.impl.helper.pool;

import com.solberix.dashboard.api.bean.pool.DataPoolBean;
import com.solberix.dashboard.api.bean.report.FineReportPool;

/**
 * Host stand-in: the BI platform's FineReportPoolFactory, with only the members the plug-in calls.
 */
public class FineReportPoolFactory {

    /**
     * The data pool of a whole dashboard template; the BI engine is not rebuilt, so the pool holds
     * no tables or measures.
     */
    public static FineReportPool templateFullPool(FineReportPoolBean poolBean) {
        FineReportPool pool = new FineReportPool();
        pool.setDataPool(new DataPoolBean());
        return pool;
    }
}

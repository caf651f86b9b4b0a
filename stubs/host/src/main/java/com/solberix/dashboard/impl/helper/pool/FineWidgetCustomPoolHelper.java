package com.solberix.dashboard.impl.helper.pool;

import com.solberix.dashboard.api.bean.pool.DataPoolBean;
import com.solberix.dashboard.api.response.report.dashboard.DashboardTableInfoResponseBean;
import com.solberix.common.impl.service.conf.FineMeasureServiceImpl;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import host.SampleData;
import host.SampleEngineTableService;

/**
 * Host stand-in: the BI platform's FineWidgetCustomPoolHelper, with only the members the plug-in calls.
 * The data pool of a widget being edited: of the pool bean's tables, the sample data set's table
 * (host.SampleData) with its fields, for a user with rights to it, and the measures added to the
 * pool bean's subject (FineMeasureServiceImpl).
 */
public class FineWidgetCustomPoolHelper {
    private final FineReportPoolBean poolBean;

    public FineWidgetCustomPoolHelper(FineReportPoolBean poolBean) {
        this.poolBean = poolBean;
    }

    public DataPoolBean getCustomDataPool() {
        DataPoolBean pool = new DataPoolBean();
        SampleData data = SampleData.get();
        if (poolBean.getTables() == null || !FineSubjectServiceImpl.mayRead(poolBean.getUser())) {
            return pool;
        }
        for (String table : poolBean.getTables()) {
            if (data.isTable(table)) {
                DashboardTableInfoResponseBean info = new DashboardTableInfoResponseBean();
                info.setEngineType(SampleEngineTableService.ENGINE_TYPE);
                for (SampleData.Field field : data.getFields()) {
                    DashboardTableInfoResponseBean.Field infoField = new DashboardTableInfoResponseBean.Field();
                    infoField.setName(field.getColumn());
                    info.getFields().add(infoField);
                }
                pool.getTables().put(data.getTableName(), info);
            }
        }
        pool.getMeasures().addAll(FineMeasureServiceImpl.added(poolBean.getSubjectId()));
        return pool;
    }
}

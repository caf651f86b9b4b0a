package com.solberix.common.api.structure.table.datasource;

import com.solberix.burger.api.bean.configuration.table.etl.operator.OperatorBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's ConfAnalysisDataSourceInfo, with only the members the plug-in calls.
 */
public class ConfAnalysisDataSourceInfo extends DataSourceInfo {
    private List<OperatorBean> operatorBeans = new ArrayList<>();

    public List<OperatorBean> getOperatorBeans() {
        return operatorBeans;
    }

    public void setOperatorBeans(List<OperatorBean> operatorBeans) {
        this.operatorBeans = operatorBeans;
    }
}

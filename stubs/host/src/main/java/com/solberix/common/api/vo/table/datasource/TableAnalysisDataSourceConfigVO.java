package com.solberix.common.api.vo.table.datasource;

import com.solberix.burger.api.bean.configuration.table.etl.operator.OperatorBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's TableAnalysisDataSourceConfigVO, with only the members the plug-in calls.
 */
public class TableAnalysisDataSourceConfigVO {
    private List<OperatorBean> operatorBeans = new ArrayList<>();
    private int limitType;

    public List<OperatorBean> getOperatorBeans() {
        return operatorBeans;
    }

    public void setOperatorBeans(List<OperatorBean> operatorBeans) {
        this.operatorBeans = operatorBeans;
    }

    public int getLimitType() {
        return limitType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }
}

package com.solberix.burger.api.bean.configuration.table.etl.operator;

import com.solberix.foundation.api.bean.filter.FilterBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's FilterOperatorBean, with only the members the plug-in calls.
 */
public class FilterOperatorBean extends OperatorBean {
    private List<FilterBean> value;

    public List<FilterBean> getValue() {
        return value;
    }

    public void setValue(List<FilterBean> value) {
        this.value = value;
    }
}

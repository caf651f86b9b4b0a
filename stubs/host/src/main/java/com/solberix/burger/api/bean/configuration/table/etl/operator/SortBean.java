package com.solberix.burger.api.bean.configuration.table.etl.operator;

import com.solberix.burger.api.bean.configuration.table.etl.operator.sort.SortBeanItem;
import java.util.List;

/**
 * Host stand-in: the BI platform's SortBean, with only the members the plug-in calls.
 */
public class SortBean extends OperatorBean {
    private List<SortBeanItem> value;

    public List<SortBeanItem> getValue() {
        return value;
    }

    public void setValue(List<SortBeanItem> value) {
        this.value = value;
    }
}

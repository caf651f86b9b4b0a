package com.solberix.burger.api.bean.configuration.table.etl.operator;

import com.solberix.burger.api.bean.configuration.table.etl.operator.group.GroupValueBean;

/**
 * Host stand-in: the BI platform's GroupBean, with only the members the plug-in calls.
 */
public class GroupBean extends OperatorBean {
    private GroupValueBean value;

    public GroupValueBean getValue() {
        return value;
    }

    public void setValue(GroupValueBean value) {
        this.value = value;
    }
}

package com.solberix.dashboard.api.bean.widget.field.value;

import java.util.Set;

/**
 * Host stand-in: the BI platform's DesignFormulaFieldBean, with only the members the plug-in calls.
 */
public class DesignFormulaFieldBean {
    private boolean aggregate;

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private Set<String> tableNames;

    public Set<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(Set<String> tableNames) {
        this.tableNames = tableNames;
    }
}

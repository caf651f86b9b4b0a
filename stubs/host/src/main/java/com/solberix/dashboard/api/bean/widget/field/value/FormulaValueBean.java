package com.solberix.dashboard.api.bean.widget.field.value;

/**
 * Host stand-in: the BI platform's FormulaValueBean, with only the members the plug-in calls.
 */
public class FormulaValueBean {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private Boolean aggregate;

    public Boolean getAggregate() {
        return aggregate;
    }

    public void setAggregate(Boolean aggregate) {
        this.aggregate = aggregate;
    }
}

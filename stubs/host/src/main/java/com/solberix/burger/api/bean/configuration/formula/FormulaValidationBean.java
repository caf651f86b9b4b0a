package com.solberix.burger.api.bean.configuration.formula;

/**
 * Host stand-in: the BI platform's FormulaValidationBean, with only the members the plug-in calls.
 */
public class FormulaValidationBean {
    private boolean aggregate;

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }
}

package com.solberix.burger.api.bean.configuration.table.etl.operator;

/**
 * Host stand-in: the BI platform's OperatorBean, with only the members the plug-in calls.
 */
public abstract class OperatorBean implements Cloneable {
    /**
     * A shallow copy of the same runtime class.
     */
    @Override
    public OperatorBean clone() {
        try {
            return (OperatorBean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

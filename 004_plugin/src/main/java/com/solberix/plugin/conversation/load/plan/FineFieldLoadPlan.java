/*
 * Immutable value holder for one field's plan: the constructor stores the four values and each
 * getter returns one of them unchanged.
 */
package com.solberix.plugin.conversation.load.plan;

import com.solberix.plugin.conversation.type.FieldPreLoadType;

public class FineFieldLoadPlan implements FieldLoadPlan {
    private final String fieldId;
    private final FieldPreLoadType loadPlan;
    /**
     * AllFieldsEnumLoadStrategy reads this as a maximum string length for kept values; the limited
     * strategy uses its own fixed limit instead.
     */
    private final int dataLengthLimit;
    /**
     * When false, the all and limited strategies skip fetching values for this field.
     */
    private final boolean loadEnum;

    public FineFieldLoadPlan(String fieldId, FieldPreLoadType loadPlan, int dataLengthLimit, boolean loadEnum) {
        this.fieldId = fieldId;
        this.loadPlan = loadPlan;
        this.dataLengthLimit = dataLengthLimit;
        this.loadEnum = loadEnum;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    @Override
    public FieldPreLoadType getLoadPlan() {
        return loadPlan;
    }

    @Override
    public int getDataLengthLimit() {
        return dataLengthLimit;
    }

    @Override
    public boolean willLoadEnum() {
        return loadEnum;
    }
}

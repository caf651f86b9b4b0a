package com.solberix.common.api.datasource.parameter.value.parser;

import java.util.Calendar;
/**
 * Host stand-in: the BI platform's SingleDateSlotValue, with only the members the plug-in calls.
 */
public class SingleDateSlotValue {
    private final Calendar left;
    private final Calendar right;

    public SingleDateSlotValue(Calendar left, Calendar right) {
        this.left = left;
        this.right = right;
    }

    /**
     * The first moment of the slot, or null when it is open.
     */
    public Calendar getLeft() {
        return left;
    }

    /**
     * The last moment of the slot, or null when it is open.
     */
    public Calendar getRight() {
        return right;
    }
}

package com.solberix.common.api.result;

/**
 * Host stand-in: the BI platform's BIDetailCell, with only the members the plug-in calls.
 */
public class BIDetailCell {
    private final Object data;

    public BIDetailCell(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}

package com.solberix.common.api.vo;

/**
 * Host stand-in: the BI platform's EngineCellTagVO, with only the members the plug-in calls.
 */
public class EngineCellTagVO {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

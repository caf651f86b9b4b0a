package com.solberix.common.api.vo.table;

/**
 * Host stand-in: the BI platform's TableVO, with only the members the plug-in calls.
 */
public class TableVO {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

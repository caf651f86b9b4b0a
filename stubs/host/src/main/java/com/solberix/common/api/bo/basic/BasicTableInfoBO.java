package com.solberix.common.api.bo.basic;

/**
 * Host stand-in: the BI platform's BasicTableInfoBO, with only the members the plug-in calls.
 */
public class BasicTableInfoBO {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

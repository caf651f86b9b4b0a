package com.solberix.burger.api.bean.configuration.concern;

/**
 * Host stand-in: the BI platform's ConcernSideInfoBean, with only the members the plug-in calls.
 */
public class ConcernSideInfoBean {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

package com.solberix.burger.api.request.configuration.tag;

/**
 * Host stand-in: the BI platform's TagBean, with only the members the plug-in calls.
 */
public class TagBean {
    private String name;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

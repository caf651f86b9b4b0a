package com.solberix.burger.api.bean;

/**
 * Host stand-in: the BI platform's IdNameBean, with only the members the plug-in calls.
 */
public class IdNameBean {
    private String id;
    private String name;

    public IdNameBean() {
    }

    public IdNameBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

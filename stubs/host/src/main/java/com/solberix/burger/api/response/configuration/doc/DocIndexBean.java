package com.solberix.burger.api.response.configuration.doc;

/**
 * Host stand-in: the BI platform's DocIndexBean, with only the members the plug-in calls.
 */
public class DocIndexBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

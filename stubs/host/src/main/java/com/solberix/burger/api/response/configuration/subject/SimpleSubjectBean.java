package com.solberix.burger.api.response.configuration.subject;

/**
 * Host stand-in: the BI platform's SimpleSubjectBean, with only the members the plug-in calls.
 */
public class SimpleSubjectBean {
    private String id;
    private String name;
    private boolean editable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}

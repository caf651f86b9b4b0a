package com.solberix.burger.api.request.configuration.pack;

/**
 * Host stand-in: the BI platform's FieldRelatedRequestBean, with only the members the plug-in calls.
 */
public class FieldRelatedRequestBean {
    private String id;
    private FieldRelatedFilterBean fieldFilter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public FieldRelatedFilterBean getFieldFilter() {
        return fieldFilter;
    }

    public void setFieldFilter(FieldRelatedFilterBean fieldFilter) {
        this.fieldFilter = fieldFilter;
    }
}

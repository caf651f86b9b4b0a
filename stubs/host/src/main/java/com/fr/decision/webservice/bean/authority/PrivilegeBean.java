package com.fr.decision.webservice.bean.authority;

import com.fr.decision.webservice.bean.authority.PrivilegeDetailBean;

/**
 * Host stand-in: the BI platform's PrivilegeBean, with only the members the plug-in calls.
 */
public class PrivilegeBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private PrivilegeDetailBean[] values;

    public PrivilegeDetailBean[] getValues() {
        return values;
    }

    public void setValues(PrivilegeDetailBean[] values) {
        this.values = values;
    }
}

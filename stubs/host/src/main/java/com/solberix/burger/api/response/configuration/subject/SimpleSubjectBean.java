package com.solberix.burger.api.response.configuration.subject;

import java.util.List;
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

    /**
     * The ids of the subject's items in the order the user arranged them.
     */
    private List<String> customOrder;

    public List<String> getCustomOrder() {
        return customOrder;
    }

    public void setCustomOrder(List<String> customOrder) {
        this.customOrder = customOrder;
    }
}

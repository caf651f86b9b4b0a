package com.solberix.dashboard.api.bean.widget.parameter;

/**
 * Host stand-in: the BI platform's WidgetParameterBean, with only the members the plug-in calls.
 */
public class WidgetParameterBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private String defaultParaVal;

    public String getDefaultParaVal() {
        return defaultParaVal;
    }

    public void setDefaultParaVal(String defaultParaVal) {
        this.defaultParaVal = defaultParaVal;
    }
}

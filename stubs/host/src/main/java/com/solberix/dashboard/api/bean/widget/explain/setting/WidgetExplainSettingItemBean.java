package com.solberix.dashboard.api.bean.widget.explain.setting;

import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetExplainSettingItemBean, with only the members the plug-in calls.
 */
public class WidgetExplainSettingItemBean {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int top;

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    private int bottom;

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    private List<List<String>> fieldCombinationList;

    public List<List<String>> getFieldCombinationList() {
        return fieldCombinationList;
    }

    public void setFieldCombinationList(List<List<String>> fieldCombinationList) {
        this.fieldCombinationList = fieldCombinationList;
    }
}

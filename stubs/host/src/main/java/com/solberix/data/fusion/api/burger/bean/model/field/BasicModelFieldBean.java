package com.solberix.data.fusion.api.burger.bean.model.field;

/**
 * Host stand-in: the BI platform's BasicModelFieldBean, with only the members the plug-in calls.
 */
public class BasicModelFieldBean {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}

package com.solberix.data.fusion.api.burger.bean.model.field;

/**
 * Host stand-in: the BI platform's BasicModelFieldBean, with only the members the plug-in calls.
 */
public class BasicModelFieldBean {
    private String id;
    private String name;
    private boolean inactive;
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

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

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }
}

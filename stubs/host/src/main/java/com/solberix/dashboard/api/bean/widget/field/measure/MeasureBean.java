package com.solberix.dashboard.api.bean.widget.field.measure;

import com.solberix.dashboard.api.measure.helper.DefaultValueMeasureBeanVisitor;

/**
 * Host stand-in: the BI platform's MeasureBean, with only the members the plug-in calls.
 */
public class MeasureBean {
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

    /**
     * Hands this bean to the visitor's visit overload for its class.
     */
    public <T> T accept(DefaultValueMeasureBeanVisitor<T> visitor) {
        return visitor.visit(this);
    }
}

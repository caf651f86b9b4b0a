package com.solberix.dashboard.api.bean.widget.field.measure;

import com.solberix.dashboard.api.measure.helper.DefaultValueMeasureBeanVisitor;

/**
 * Host stand-in: the BI platform's OriginMeasureBean, with only the members the plug-in calls.
 */
public class OriginMeasureBean extends AbstractMeasureBean {

    /**
     * Hands this bean to the visitor's visit overload for its class.
     */
    @Override
    public <T> T accept(DefaultValueMeasureBeanVisitor<T> visitor) {
        return visitor.visit(this);
    }
}

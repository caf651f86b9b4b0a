package com.solberix.dashboard.api.measure.helper;

import com.solberix.dashboard.api.bean.widget.field.measure.MeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.NewMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.OriginMeasureBean;

/**
 * Host stand-in: the BI platform's DefaultValueMeasureBeanVisitor, with only the members the plug-in calls.
 * A visitor of measure beans whose every visit answers the default value unless overridden.
 */
public class DefaultValueMeasureBeanVisitor<T> {
    private final T defaultValue;

    public DefaultValueMeasureBeanVisitor(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T visit(MeasureBean bean) {
        return defaultValue;
    }

    public T visit(NewMeasureBean bean) {
        return defaultValue;
    }

    public T visit(OriginMeasureBean bean) {
        return defaultValue;
    }
}

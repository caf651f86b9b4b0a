package com.solberix.common.impl.helper.perform;

/**
 * Host stand-in: the BI platform's PerformBeanHelper, with only the members the plug-in calls.
 */
public class PerformBeanHelper {
    /**
     * The performance record's component type of a widget type: this host records the widget type.
     */
    public static int convertComponentType(int widgetType) {
        return widgetType;
    }
}

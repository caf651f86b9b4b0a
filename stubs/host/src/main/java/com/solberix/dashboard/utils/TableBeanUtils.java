package com.solberix.dashboard.utils;

/**
 * Host stand-in: the BI platform's TableBeanUtils, with only the members the plug-in calls.
 */
public class TableBeanUtils {
    /**
     * Whether a widget of this type code is a controller (filter) widget. The stand-in platform
     * defines no widget type codes, so no code is taken for a controller.
     */
    public static boolean isController(int widgetType) {
        return false;
    }
}

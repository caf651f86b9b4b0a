package com.solberix.dashboard.utils;

import com.solberix.dashboard.api.bean.widget.WidgetSourceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's WidgetSourceBeanUtils, with only the members the plug-in calls.
 */
public class WidgetSourceBeanUtils {
    /**
     * The names of the tables the source reads; empty for no source.
     */
    public static List<String> getTableNames(WidgetSourceBean sourceBean) {
        return sourceBean == null || sourceBean.getTableNames() == null ? new ArrayList<>() : new ArrayList<>(sourceBean.getTableNames());
    }
}

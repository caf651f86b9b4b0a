package com.solberix.dashboard.impl.utils;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Host stand-in: the BI platform's WidgetDimensionUtils, with only the members the plug-in calls.
 */
public class WidgetDimensionUtils {

    /**
     * Widget dimension types that hold numbers: plain numbers, record counts, calculated fields
     * and the other metric kinds.
     */
    private static final Set<Integer> NUMBER_TYPES = new HashSet<>(Arrays.asList(2, 4, 5, 10, 11, 16, 17, 21, 22, 23, 24, 25));
    /**
     * Widget dimension types that hold dates.
     */
    private static final Set<Integer> DATE_TYPES = new HashSet<>(Arrays.asList(3, 13, 15, 20));

    public static boolean isNumber(int type) {
        return NUMBER_TYPES.contains(type);
    }

    public static boolean isDate(WidgetDimensionBean dimensionBean) {
        return dimensionBean != null && DATE_TYPES.contains(dimensionBean.getType());
    }

    /**
     * A dimension groups by its values: a string or date field. A number field counts as a
     * metric.
     */
    public static boolean isDimension(WidgetDimensionBean dimensionBean) {
        return dimensionBean != null && !isNumber(dimensionBean.getType());
    }
}

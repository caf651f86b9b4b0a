package com.solberix.dashboard.impl.service.export.check.helper;

import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
/**
 * Host stand-in: the BI platform's DimensionAndTargetHelper, with only the members the plug-in calls.
 */
public class DimensionAndTargetHelper {
    public static boolean isDateDimension(WidgetDimensionBean dimensionBean) {
        return WidgetDimensionUtils.isDate(dimensionBean);
    }

    public static boolean isNumberDimension(WidgetDimensionBean dimensionBean) {
        return dimensionBean != null && WidgetDimensionUtils.isNumber(dimensionBean.getType());
    }

    /**
     * A dimension that is neither a date nor a number.
     */
    public static boolean isStringDimension(WidgetDimensionBean dimensionBean) {
        return dimensionBean != null && !isDateDimension(dimensionBean) && !isNumberDimension(dimensionBean);
    }
    /**
     * A record-count dimension: the field type 64 counts rows.
     */
    public static boolean isCounterDimension(WidgetDimensionBean dimensionBean) {
        return dimensionBean != null && dimensionBean.getType() == 64;
    }
}

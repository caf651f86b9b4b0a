package com.solberix.common.impl.cell.dashboard.helper;

import com.solberix.common.api.vo.dashboard.widget.WidgetConfigBundleVO;
import com.solberix.common.api.structure.dashboard.widget.WidgetConfig;
/**
 * Host stand-in: the BI platform's WidgetConfigConvert, with only the members the plug-in calls.
 */
public class WidgetConfigConvert {
    /**
     * The widget bean of a stored widget configuration.
     */
    public static WidgetConfigBundleVO toVO(WidgetConfig widgetConfig) {
        return new WidgetConfigBundleVO(widgetConfig == null ? null : widgetConfig.getConfig());
    }
}

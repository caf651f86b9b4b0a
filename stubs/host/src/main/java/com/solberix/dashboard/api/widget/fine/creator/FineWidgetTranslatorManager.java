package com.solberix.dashboard.api.widget.fine.creator;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.widget.FineWidget;

/**
 * Host stand-in: the BI platform's FineWidgetTranslatorManager, with only the members the plug-in calls.
 */
public class FineWidgetTranslatorManager {

    /**
     * Translates the widget bean into a runtime widget over the bean's table source; the stand-in
     * applies no processors.
     */
    public static FineWidget translate(WidgetBean widgetBean, UserAuthority userAuthority, FineWidgetProcessor[] processors) {
        return new FineWidget(widgetBean.getTableSource());
    }
}

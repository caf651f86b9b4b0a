package com.solberix.dashboard.impl.helper;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's FineDashBoardUtils, with only the members the plug-in calls.
 */
public class FineDashBoardUtils {

    /**
     * The engine's computed data of a widget. The BI engine is not rebuilt, so no data is
     * computed: the result is null.
     */
    public static BIPreviewResult getWidgetData(WidgetBean widgetBean, HttpServletRequest request, FineWidgetExecutorService executorService) {
        return null;
    }
}

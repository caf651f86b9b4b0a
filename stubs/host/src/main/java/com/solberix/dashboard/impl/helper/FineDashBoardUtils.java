package com.solberix.dashboard.impl.helper;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.service.FineWidgetExecutorService;
import com.solberix.dashboard.api.structure.result.preview.BIPreviewResult;
import com.solberix.dashboard.impl.widget.parameter.Parameters;

import javax.servlet.http.HttpServletRequest;

/**
 * Host stand-in: the BI platform's FineDashBoardUtils, with only the members the plug-in calls.
 */
public class FineDashBoardUtils {

    /**
     * The computed data of a widget for the request's user, from the given widget executor.
     */
    public static BIPreviewResult getWidgetData(WidgetBean widgetBean, HttpServletRequest request, FineWidgetExecutorService executorService) {
        UserAuthority userAuthority = CellManager.getCell().userCell().construct(request);
        return executorService.getPreviewResult(widgetBean, userAuthority, new Parameters.Builder().build());
    }
}

package com.solberix.provider.api;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.impl.widget.parameter.Parameters;

import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the BI platform's FinePNGBufferImageProvider, with only the members the plug-in calls.
 */
public class FinePNGBufferImageProvider {

    /**
     * Renders the widget named by the request as a PNG into the response. The BI renderer is not
     * rebuilt, so nothing is written.
     */
    public static void exportPNG(HttpServletRequest request, HttpServletResponse response) {
    }

    /**
     * The widget rendered as an image. The BI renderer is not rebuilt, so there is no image.
     */
    public static BufferedImage buildBufferImage(String reportId, UserAuthority userAuthority, String widgetId,
                                                 Parameters parameters) {
        return null;
    }
}

package com.solberix.provider.api;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.impl.service.conf.FineSubjectServiceImpl;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.style.Bounds;
import com.solberix.dashboard.impl.widget.parameter.Parameters;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the BI platform's FinePNGBufferImageProvider, with only the members the plug-in calls.
 * The BI renderer is not rebuilt: a widget's image is a blank (white) image of the size the widget
 * is placed at in its dashboard (host.SavedResources: the saved and the sample dashboards), for a
 * user with rights to the sample subject; there is none for a widget not placed in that dashboard.
 */
public class FinePNGBufferImageProvider {

    /**
     * Writes the image of the widget that the request's reportId and widgetId name, for the request's
     * user, as a PNG into the response; 404 when there is none.
     */
    public static void exportPNG(HttpServletRequest request, HttpServletResponse response) throws IOException {
        BufferedImage image = buildBufferImage(request.getParameter("reportId"), CellManager.getCell().userCell().construct(request),
                request.getParameter("widgetId"), null);
        if (image == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setContentType("image/png");
        ImageIO.write(image, "png", response.getOutputStream());
    }

    /**
     * The widget's image; null when the user has no rights or the dashboard places no such widget.
     */
    public static BufferedImage buildBufferImage(String reportId, UserAuthority userAuthority, String widgetId,
                                                 Parameters parameters) {
        ReportBean report = host.SavedResources.INSTANCE.report(reportId).orElse(null);
        if (report == null || report.getReportWidgets() == null || !FineSubjectServiceImpl.mayRead(userAuthority)) {
            return null;
        }
        for (ReportWidgetBean placed : report.getReportWidgets().values()) {
            Bounds bounds = placed instanceof ReportDataWidgetBean && Objects.equals(widgetId, ((ReportDataWidgetBean) placed).getRealWidgetId())
                    ? ((ReportDataWidgetBean) placed).getBounds()
                    : placed instanceof ReportInnerWidgetBean && ((ReportInnerWidgetBean) placed).getWidgetBean() != null
                    && Objects.equals(widgetId, ((ReportInnerWidgetBean) placed).getWidgetBean().getWid()) ? ((ReportInnerWidgetBean) placed).getBounds() : null;
            if (bounds != null && bounds.getWidth() >= 1 && bounds.getHeight() >= 1) {
                BufferedImage image = new BufferedImage((int) bounds.getWidth(), (int) bounds.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.dispose();
                return image;
            }
        }
        return null;
    }
}

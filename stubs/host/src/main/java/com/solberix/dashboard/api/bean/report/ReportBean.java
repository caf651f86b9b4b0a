package com.solberix.dashboard.api.bean.report;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.mobileconfig.MobileWidgetConfig;
import com.solberix.dashboard.api.bean.widget.style.TemplateStyle;

import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;

import java.util.Map;

import com.fr.third.esotericsoftware.kryo.Kryo;

/**
 * Host stand-in: the BI platform's ReportBean, with only the members the plug-in calls.
 */
public class ReportBean implements Cloneable {
    private static final ThreadLocal<Kryo> COPIER = ThreadLocal.withInitial(WidgetBean::copier);

    /**
     * A deep copy, so that a template report can be handed out and edited without touching the
     * original.
     */
    @Override
    public ReportBean clone() {
        return COPIER.get().copy(this);
    }
    private Map<String, ReportWidgetBean> reportWidgets;

    public Map<String, ReportWidgetBean> getReportWidgets() {
        return reportWidgets;
    }

    public void setReportWidgets(Map<String, ReportWidgetBean> reportWidgets) {
        this.reportWidgets = reportWidgets;
    }

    private String reportName;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
    private MobileWidgetConfig mobileWidgetConfig;

    public MobileWidgetConfig getMobileWidgetConfig() {
        return mobileWidgetConfig;
    }
    private String reportId;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    private Map<String, WidgetBean> widgets;

    public Map<String, WidgetBean> getWidgets() {
        return widgets;
    }

    public void setWidgets(Map<String, WidgetBean> widgets) {
        this.widgets = widgets;
    }

    private ReportGlobalFilter filter;

    public ReportGlobalFilter getFilter() {
        return filter;
    }

    public void setFilter(ReportGlobalFilter filter) {
        this.filter = filter;
    }

    private TemplateStyle templateStyle;

    public TemplateStyle getTemplateStyle() {
        return templateStyle;
    }

    public void setTemplateStyle(TemplateStyle templateStyle) {
        this.templateStyle = templateStyle;
    }
}

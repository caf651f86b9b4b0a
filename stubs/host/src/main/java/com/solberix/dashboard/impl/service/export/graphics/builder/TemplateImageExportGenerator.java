package com.solberix.dashboard.impl.service.export.graphics.builder;

import com.solberix.dashboard.api.bean.widget.WidgetBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's TemplateImageExportGenerator, with only the members the plug-in calls.
 */
public class TemplateImageExportGenerator implements AutoCloseable {

    private final ScheduleExportBean bean;

    public TemplateImageExportGenerator(ScheduleExportBean bean) {
        this.bean = bean;
    }

    public ScheduleExportBean getBean() {
        return bean;
    }

    /**
     * The exported dashboard's widgets by widget id (none when no report was named).
     */
    public Map<String, WidgetBean> getWidgets() {
        Map<String, WidgetBean> widgets = new HashMap<>();
        if (bean.getReportBean() != null && bean.getReportBean().getWidgets() != null) {
            widgets.putAll(bean.getReportBean().getWidgets());
        }
        return widgets;
    }

    @Override
    public void close() {
    }
}

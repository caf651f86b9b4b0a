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
     * The dashboard's widgets by widget id. The BI engine is not rebuilt, so there are none.
     */
    public Map<String, WidgetBean> getWidgets() {
        return new HashMap<>();
    }

    @Override
    public void close() {
    }
}

package com.solberix.dashboard.impl.service.export.graphics.builder;

/**
 * Host stand-in: the BI platform's TemplateExportGeneratorFactory, with only the members the plug-in calls.
 */
public class TemplateExportGeneratorFactory {

    public static TemplateImageExportGenerator create(ScheduleExportBean bean) {
        return new TemplateImageExportGenerator(bean);
    }
}

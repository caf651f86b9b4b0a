package com.fr.decision.solberix.data;

/**
 * Host stand-in: the BI platform's BiReportExpandRecord, with only the members the plug-in calls.
 */
public class BiReportExpandRecord {
    private String templateId;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}

package com.fr.decision.solberix.bean;

import com.fr.decision.webservice.bean.entry.EntryBean;

/**
 * Host stand-in: the BI platform's BiReportBean, with only the members the plug-in calls.
 */
public class BiReportBean extends EntryBean {

    private String templateId;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}

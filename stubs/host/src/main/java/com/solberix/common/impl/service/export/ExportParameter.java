/*
 * In this stub a holder of six export settings with no defaults and no checks; every field stays
 * null until its setter is called.
 */
package com.solberix.common.impl.service.export;

import com.solberix.dashboard.api.FineReportEntryType;
import com.solberix.dashboard.api.bean.widget.export.ExportWidgetBean;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.impl.widget.parameter.Parameters;

/**
 * Host stand-in: the BI platform's ExportParameter, with only the members the plug-in calls.
 */
public class ExportParameter {

    private UserAuthority userAuthority;

    private Parameters parameters;

    public UserAuthority getUserAuthority() {
        return userAuthority;
    }

    public void setUserAuthority(UserAuthority userAuthority) {
        this.userAuthority = userAuthority;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }
    private String sessionId;
    private String reportId;
    private FineReportEntryType entryType;
    private ExportWidgetBean exportWidgetBean;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public FineReportEntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(FineReportEntryType entryType) {
        this.entryType = entryType;
    }

    public ExportWidgetBean getExportWidgetBean() {
        return exportWidgetBean;
    }

    public void setExportWidgetBean(ExportWidgetBean exportWidgetBean) {
        this.exportWidgetBean = exportWidgetBean;
    }
}

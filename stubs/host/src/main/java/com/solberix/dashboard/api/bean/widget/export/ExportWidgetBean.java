package com.solberix.dashboard.api.bean.widget.export;

import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import java.util.List;

/**
 * Host stand-in: the BI platform's ExportWidgetBean, with only the members the plug-in calls.
 */
public class ExportWidgetBean {
    private TableWidgetBean widget;

    public TableWidgetBean getWidget() {
        return widget;
    }

    public void setWidget(TableWidgetBean widget) {
        this.widget = widget;
    }

    private String base64;

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private int fileType;

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    private String reportId;

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    private String reportName;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    private List<Object> filterValue;

    public List<Object> getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(List<Object> filterValue) {
        this.filterValue = filterValue;
    }

    private boolean dimError;

    public boolean isDimError() {
        return dimError;
    }

    public void setDimError(boolean dimError) {
        this.dimError = dimError;
    }
}

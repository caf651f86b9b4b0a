package com.solberix.dashboard.impl.helper.pool;

import com.solberix.dashboard.api.FineReportEntryType;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import java.util.List;
import java.util.Locale;

/**
 * Host stand-in: the BI platform's FineReportPoolBean, with only the members the plug-in calls.
 */
public class FineReportPoolBean {
    private UserAuthority user;

    public UserAuthority getUser() {
        return user;
    }

    public void setUser(UserAuthority user) {
        this.user = user;
    }

    private UserAuthority currentUser;

    public UserAuthority getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserAuthority currentUser) {
        this.currentUser = currentUser;
    }

    private List<String> tables;

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    private Locale locale;

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    private String subjectId;

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    private String widgetId;

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }

    private List<String> biBusinessModels;

    public List<String> getBiBusinessModels() {
        return biBusinessModels;
    }

    public void setBiBusinessModels(List<String> biBusinessModels) {
        this.biBusinessModels = biBusinessModels;
    }
    private FineReportEntryType entryType;

    public FineReportEntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(FineReportEntryType entryType) {
        this.entryType = entryType;
    }
}

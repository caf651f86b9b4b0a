package com.solberix.common.api.bo.dashboard;

import java.util.Set;
import java.util.HashSet;
import com.solberix.common.api.structure.dashboard.report.ReportConfig;
import com.solberix.common.api.bo.subject.SubjectBO;
import com.solberix.common.api.structure.dashboard.report.ReportIndex;

import java.util.Optional;

/**
 * Host stand-in: the BI platform's ReportBO, with only the members the plug-in calls.
 */
public class ReportBO {

    private ReportIndex index;

    private SubjectBO belongSubject;

    public ReportIndex getIndex() {
        return index;
    }

    public void setIndex(ReportIndex index) {
        this.index = index;
    }

    public Optional<SubjectBO> getBelongSubject() {
        return Optional.ofNullable(belongSubject);
    }

    public void setBelongSubject(SubjectBO belongSubject) {
        this.belongSubject = belongSubject;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setConfig(ReportConfig config) {
        this.config = config;
    }

    private String id;

    public String getId() {
        return id;
    }

    private ReportConfig config;

    public ReportConfig getConfig() {
        return config;
    }

    private Set<String> widgets = new HashSet<>();

    /**
     * The ids of the widgets the report holds.
     */
    public Set<String> getWidgets() {
        return widgets;
    }
}

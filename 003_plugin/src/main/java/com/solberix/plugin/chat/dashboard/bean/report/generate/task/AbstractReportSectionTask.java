package com.solberix.plugin.chat.dashboard.bean.report.generate.task;

import lombok.Data;

import java.util.List;

/**
 * Fields shared by every report section task; each subclass only names its task type.
 */
@Data
public abstract class AbstractReportSectionTask implements ReportSectionTask {
    private String taskId;

    private String description;

    private List<String> dependTaskIds;
}

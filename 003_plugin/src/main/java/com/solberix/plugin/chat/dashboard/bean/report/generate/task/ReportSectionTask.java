/*
 * Defines a report section sub-task: its id, type, description and the ids of the upstream tasks
 * it depends on. Jackson picks the concrete class from the JSON "taskType" property when reading.
 * EXISTING_PROPERTY means Jackson adds no extra type field when writing, so the value written is
 * whatever getTaskType returns. visible = true keeps the property available to the bean as well.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate.task;

import com.fr.third.fasterxml.jackson.annotation.JsonSubTypes;
import com.fr.third.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * 报告模块的子任务
 **/
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "taskType",
        visible = true
)
@JsonSubTypes({
        // Each name here must equal the matching ReportSectionTaskType constant name so that
        // written and read JSON agree; a taskType missing from this list cannot be mapped to a
        // subtype.
        @JsonSubTypes.Type(value = FineDataReportSectionTask.class, name = "DATA"),
        @JsonSubTypes.Type(value = FineDerivedReportSectionTask.class, name = "DERIVED"),
        @JsonSubTypes.Type(value = FineInsertChartReportSectionTask.class, name = "INSERT_CHART"),
        @JsonSubTypes.Type(value = FineInsertTableReportSectionTask.class, name = "INSERT_TABLE"),
        @JsonSubTypes.Type(value = FineInsertExcelFileReportSectionTask.class, name = "INSERT_EXCEL_FILE")
})
public interface ReportSectionTask {

    // 任务id, 每个报告模块是唯一的
    String getTaskId();

    // 任务类型
    ReportSectionTaskType getTaskType();

    // 任务描述
    String getDescription();

    // 依赖的上游任务id
    List<String> getDependTaskIds();
}

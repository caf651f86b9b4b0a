/*
 * Result record of one finished report section subtask; the Lombok all-arguments constructor takes
 * taskId, taskType, description and dataBackground in field order, so reordering fields changes
 * that signature.
 */
package com.solberix.plugin.chat.dashboard.bean.report.generate;

import com.solberix.plugin.chat.dashboard.bean.report.generate.task.ReportSectionTaskType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * @Description 报告章节子任务完成后的数据背景：任务 id、类型、描述和任务得到的数据，供依赖它的任务和章节写作使用
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportTaskDataBackgroundBean {
    private String taskId;
    private ReportSectionTaskType taskType;
    private String description;
    /** 任务得到的数据，键为数据名称 */
    private Map<String, Object> dataBackground;
}

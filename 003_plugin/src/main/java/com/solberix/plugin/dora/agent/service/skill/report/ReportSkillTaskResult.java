/*
 * One task within a report section: its id, task type and description, with a map of background
 * data whose string keys map to values of any type.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.task.ReportSectionTaskType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportSkillTaskResult {
    private String taskId;
    private ReportSectionTaskType taskType;
    private String description;
    private Map<String, Object> dataBackground;
}

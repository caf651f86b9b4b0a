/*
 * One section of a generated report: its index, outline and rendered text, with the results of the
 * tasks beneath it.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportSkillSectionResult {
    private Integer sectionIndex;
    private String sectionOutline;
    private String sectionReport;
    private List<ReportSkillTaskResult> taskResults;
}

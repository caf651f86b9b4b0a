/*
 * Holds the outcome of a report skill run: the report's id and name, its full text and per-section
 * results. It renders these as plain text for the session through toSummary.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import com.solberix.plugin.dora.agent.core.session.SkillResultData;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportSkillResultData implements SkillResultData {
    private String reportId;
    private String reportName;
    private String fullReport;
    private List<ReportSkillSectionResult> sections;

    @Override
    public String toSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("报告元信息:\n");
        sb.append("- reportId: ").append(reportId).append("\n");
        sb.append("- reportName: ").append(reportName).append("\n");
        // The summary carries only the id, the name and the full text, and the sections are left
        // out. The Chinese notice says the text may serve later turns only to summarize, question
        // or explain the past report, not to generate a new one.
        sb.append("以下为报告生成的原文，在后续对话中仅可用于对历史报告内容进行总结、追问和解释，不可用于直接生成新的报告。\n");
        // A null fullReport yields an empty line, where a null id or name would print as "null".
        sb.append(fullReport == null ? "" : fullReport).append("\n");
        return sb.toString();
    }
}

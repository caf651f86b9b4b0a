/*
 * Wraps generated report text as the data of a report-generation task result, tagged with the
 * ReportGenerate type.
 */
package com.solberix.plugin.conversation.session.agent.task.result;

import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import lombok.Data;

@Data
public class ReportGenerateResult implements AgentTaskResult<String>{
    private String reportText;

    @Override
    public String getQuery() {
        // Report generation keeps no query, so this always returns an empty string.
        return "";
    }

    @Override
    public String getData() {
        return reportText;
    }

    @Override
    public AgentTaskType getType() {
        return AgentTaskType.ReportGenerate;
    }
}

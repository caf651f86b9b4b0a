/*
 * Carries a data-query task's outcome, a table in ResultData plus an updated query string, exposed
 * through the AgentTaskResult accessors and tagged with the DataQuery type.
 */
package com.solberix.plugin.conversation.session.agent.task.result;

import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class DataQueryResult implements AgentTaskResult<DataQueryResult.ResultData> {

    private ResultData resultData;
    private String updatedQuery;

    @Override
    public String getQuery() {
        return updatedQuery;
    }

    @Override
    public ResultData getData() {
        return resultData;
    }

    @Override
    public AgentTaskType getType() {
        return AgentTaskType.DataQuery;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    public static class ResultData {
        private List<String> fieldNames;
        /**
         * Cell values as strings, one inner list per row; nothing here checks row length against
         * fieldNames.
         */
        private List<List<String>> fieldData;
    }
}

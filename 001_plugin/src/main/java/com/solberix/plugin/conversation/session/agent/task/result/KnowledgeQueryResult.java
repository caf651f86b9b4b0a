/*
 * Carries a knowledge-query task's outcome, a list of KnowHowQueryResult entries and an updated
 * query string, exposed through AgentTaskResult and tagged KnowledgeQuery.
 */
package com.solberix.plugin.conversation.session.agent.task.result;

import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.session.agent.bean.KnowHowQueryResult;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class KnowledgeQueryResult implements AgentTaskResult<List<KnowHowQueryResult>> {
    /**
     * Starts empty, so getData is non-null after the no-arg constructor; the all-args constructor
     * or setter can still store null.
     */
    List<KnowHowQueryResult> knowHowQueryResult = new ArrayList<>();
    private String updatedQuery;


    @Override
    public String getQuery() {
        return updatedQuery;
    }

    @Override
    public List<KnowHowQueryResult> getData() {
        return knowHowQueryResult;
    }

    @Override
    public AgentTaskType getType() {
        return AgentTaskType.KnowledgeQuery;
    }
}

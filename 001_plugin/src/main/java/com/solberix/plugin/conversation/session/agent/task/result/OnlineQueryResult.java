/*
 * Wraps the text of an online-query task as its AgentTaskResult data, tagged with the OnlineQuery
 * type.
 */
package com.solberix.plugin.conversation.session.agent.task.result;

import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;
import com.solberix.plugin.conversation.session.agent.task.AgentTaskResult;
import lombok.Data;

@Data
public class OnlineQueryResult implements AgentTaskResult<String> {
    private String onlineQueryResult;

    @Override
    public String getQuery() {
        // No query is kept for this task, so this always returns an empty string.
        return "";
    }

    @Override
    public String getData() {
        return onlineQueryResult;
    }

    @Override
    public AgentTaskType getType() {
        return AgentTaskType.OnlineQuery;
    }
}

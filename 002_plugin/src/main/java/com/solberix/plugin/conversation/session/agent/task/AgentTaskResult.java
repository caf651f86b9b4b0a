/*
 * Typed task result: the query it answered, its data and its task type.
 */
package com.solberix.plugin.conversation.session.agent.task;

import com.solberix.plugin.conversation.session.agent.bean.AgentTaskType;

public interface AgentTaskResult<T> {

    String getQuery();

    T getData();

    AgentTaskType getType();
}

/*
 * Builds the function descriptors the agent can call: data query from the session's subjects, a
 * knowledge base, and online search. It also converts them to planner form and finds the schema
 * field names they all share.
 */
package com.solberix.plugin.conversation.session.agent.funcitons;

import com.solberix.plugin.conversation.session.ConversationSession;

import java.util.List;

public interface AgentFunctionService {
    List<PlannerFunction> toPlannerFunctions(List<AgentFunction> agentFunctions);
    List<String> getCommonSchemaNames(List<AgentFunction> agentFunctions);
    List<AgentFunction> getDataQueryFunctionConfig(ConversationSession conversationSession);
    List<AgentFunction> getKnowledgeQueryFunctionConfig();
    List<AgentFunction> getOnlineQueryFunctionConfig();
}

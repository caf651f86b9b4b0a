/*
 * Contract for storing agent run records, finding them by run id or as the active run of a session
 * and query, and updating them.
 */
package com.solberix.plugin.dora.agent.service.chat.run;

public interface DoraAgentRunRegistry {
    DoraAgentRunRecord findByRunId(String runId);

    DoraAgentRunRecord findActive(String sessionId, String queryId);

    DoraAgentRunRecord save(DoraAgentRunRecord record);

    void updateLastEventId(String runId, String lastEventId);

    void updateStatus(String runId, DoraRunStatus status);
}

package com.solberix.plugin.dora.agent.service.chat.run;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One agent run of a chat query, kept while it runs so a client can reattach to it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraAgentRunRecord {

    private String runId;
    private String sessionId;
    private String queryId;
    private String agentId;
    private String userId;
    private DoraRunStatus status;
    private String lastEventId;
    private long createdAt;
    private long updatedAt;

    /**
     * A run is active while it is running, also when its client has detached.
     */
    public boolean isActive() {
        return status == DoraRunStatus.RUNNING || status == DoraRunStatus.DETACHED;
    }
}

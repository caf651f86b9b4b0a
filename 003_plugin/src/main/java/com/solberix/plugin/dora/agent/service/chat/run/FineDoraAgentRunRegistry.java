/*
 * Keeps agent run records in memory and tracks the active run for each session and query pair. A
 * run-id map holds the records, and a second map points a composite session:query key at the
 * active run id. save adds that pointer and updateStatus removes it once the record stops being
 * active. Records are changed in place, and nothing here removes them from the run-id map.
 */
package com.solberix.plugin.dora.agent.service.chat.run;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@AutoBind
public class FineDoraAgentRunRegistry implements DoraAgentRunRegistry {
    private final Map<String, DoraAgentRunRecord> byRunId = new ConcurrentHashMap<String, DoraAgentRunRecord>();
    private final Map<String, String> activeRunByQuery = new ConcurrentHashMap<String, String>();

    @Override
    public DoraAgentRunRecord findByRunId(String runId) {
        if (StringUtils.isBlank(runId)) return null;
        return byRunId.get(runId);
    }

    @Override
    public DoraAgentRunRecord findActive(String sessionId, String queryId) {
        if (StringUtils.isBlank(sessionId) || StringUtils.isBlank(queryId)) return null;
        String runId = activeRunByQuery.get(key(sessionId, queryId));
        if (StringUtils.isBlank(runId)) return null;
        DoraAgentRunRecord record = byRunId.get(runId);
        // Checks isActive again, so a pointer whose record is no longer active still returns null.
        return record != null && record.isActive() ? record : null;
    }

    @Override
    public DoraAgentRunRecord save(DoraAgentRunRecord record) {
        // A null record or a blank run id is handed back without being stamped or stored.
        if (record == null || StringUtils.isBlank(record.getRunId())) return record;
        long now = System.currentTimeMillis();
        if (record.getCreatedAt() <= 0) record.setCreatedAt(now);
        record.setUpdatedAt(now);
        if (record.getStatus() == null) record.setStatus(DoraRunStatus.RUNNING);
        byRunId.put(record.getRunId(), record);
        if (StringUtils.isNotBlank(record.getSessionId())
                && StringUtils.isNotBlank(record.getQueryId())
                && record.isActive()) {
            // A later active save for the same session and query overwrites the pointer, so only
            // the newest run is found.
            activeRunByQuery.put(key(record.getSessionId(), record.getQueryId()), record.getRunId());
        }
        return record;
    }

    @Override
    public void updateLastEventId(String runId, String lastEventId) {
        DoraAgentRunRecord record = findByRunId(runId);
        if (record == null || StringUtils.isBlank(lastEventId)) return;
        record.setLastEventId(lastEventId);
        record.setUpdatedAt(System.currentTimeMillis());
    }

    @Override
    public void updateStatus(String runId, DoraRunStatus status) {
        DoraAgentRunRecord record = findByRunId(runId);
        if (record == null || status == null) return;
        record.setStatus(status);
        record.setUpdatedAt(System.currentTimeMillis());
        if (!record.isActive()
                && StringUtils.isNotBlank(record.getSessionId())
                && StringUtils.isNotBlank(record.getQueryId())) {
            // The two-argument remove drops the entry only while it still points at this run, so
            // ending an older run leaves a newer one indexed.
            activeRunByQuery.remove(key(record.getSessionId(), record.getQueryId()), runId);
        }
    }

    private String key(String sessionId, String queryId) {
        // For example, session s1 and query q7 give the key s1:q7.
        return sessionId + ":" + queryId;
    }
}

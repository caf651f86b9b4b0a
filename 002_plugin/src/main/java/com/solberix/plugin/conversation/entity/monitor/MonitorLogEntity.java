/*
 * Maps one monitored query to fine_ai_monitor_log, keying it by query, session, thread and run ids
 * and copying the agent and user names beside their ids. It keeps the question, the outcome
 * status, the error, the final answer and a like type, the tools and SQL seen during the run as
 * JSON, and the token counts, latency and times.
 */
package com.solberix.plugin.conversation.entity.monitor;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One agent query run as the monitor pages show it.
 */
@Entity
@Table(name = "fine_ai_monitor_log", indexes = {
        @Index(name = "fine_ai_monitor_log_qid_idx", columnList = "query_id"),
        @Index(name = "fine_ai_monitor_log_aid_idx", columnList = "agent_id")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class MonitorLogEntity extends BaseEntity {

    // Indexed by fine_ai_monitor_log_qid_idx; agent_id below has its own index, while the session,
    // thread and run ids have none.
    @Column(name = "query_id", length = 255)
    private String queryId;

    @Column(name = "session_id", length = 255)
    private String sessionId;

    @Column(name = "thread_id", length = 255)
    private String threadId;

    @Column(name = "run_id", length = 255)
    private String runId;

    @Column(name = "agent_id", length = 255)
    private String agentId;

    @Column(name = "agent_name", length = 255)
    private String agentName;

    @Column(name = "user_id", length = 255)
    private String userId;

    @Column(name = "user_name", length = 255)
    private String userName;

    @Column(name = "query", length = 65536)
    private String query;

    @Column(name = "status", length = 255)
    private String status;

    @Column(name = "error_message", length = 65536)
    private String errorMessage;

    @Column(name = "final_answer", length = 65536)
    private String finalAnswer;

    @Column(name = "like_type", length = 255)
    private String likeType;

    @Column(name = "detected_tools_json", length = 65536)
    private String detectedToolsJson;

    @Column(name = "detected_sql_json", length = 65536)
    private String detectedSqlJson;

    @Column(name = "input_tokens")
    private Long inputTokens;

    @Column(name = "output_tokens")
    private Long outputTokens;

    // Stored as given; nothing here checks that it equals inputTokens plus outputTokens, e.g. 120
    // and 30 giving 150.
    @Column(name = "total_tokens")
    private Long totalTokens;

    @Column(name = "latency_ms")
    private Long latencyMs;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "completed_at")
    private Long completedAt;
}

/*
 * Stores per-agent daily counters in fine_ai_agent_daily_metrics, with Lombok @Data generating the
 * accessors, equals, hashCode and toString.
 */
package com.solberix.plugin.conversation.entity.agent;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;

/**
 * The composite (agent_id, day) index serves lookups by agent or by agent and day; the day index
 * serves queries across agents.
 */
@Entity
@Table(name = "fine_ai_agent_daily_metrics",
        indexes = {
                @Index(name = "ai_agent_metric_day_idx", columnList = "day"),
                @Index(name = "ai_agent_metric_agent_day_idx", columnList = "agent_id, day")
        })
@Data
public class AgentDailyMetricEntity extends BaseEntity {

    // A constant agentId value of five characters, well within the 64-character agent_id limit.
    public static final String AGGREGATE_AGENT_ID = "_ALL_";

    @Column(name = "day", nullable = false)
    private Long day;

    @Column(name = "agent_id", length = 64, nullable = false)
    private String agentId;

    @Column(name = "agent_name")
    private String agentName;

    @Column(name = "total_queries")
    private Long totalQueries;

    @Column(name = "success_queries")
    private Long successQueries;

    @Column(name = "error_queries")
    private Long errorQueries;

    // Sum and count are kept apart so rows can be added together. The mean is sum/count: 900 ms
    // over 3 gives 300 ms, and a count of 0 has no mean.
    @Column(name = "latency_sum_ms")
    private Long latencySumMs;

    @Column(name = "latency_count")
    private Long latencyCount;

    @Column(name = "created_at")
    private Long createdAt;

    @Column(name = "updated_at")
    private Long updatedAt;
}

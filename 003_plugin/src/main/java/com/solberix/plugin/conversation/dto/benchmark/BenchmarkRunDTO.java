/*
 * A Lombok @Data bean for one benchmark run, with generated accessors, equals, hashCode and
 * toString, nesting config snapshots and per-query results.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import java.util.List;

import lombok.Data;

@Data
public class BenchmarkRunDTO {

    private String id;

    private String benchmarkId;

    private String benchmarkName;

    private long startTime;

    private long endTime;

    private String status;

    private BenchmarkConfigDTO configSnapshot;

    private List<BenchmarkQueryResultDTO> results;

    private String runnerId;

    private int totalCount;

    private int completedCount;

    private int successCount;

    private int failedCount;

    private int evaluationPassCount;

    private int evaluationFailCount;

    /**
     * Set directly; nothing in this class derives it from the count fields.
     */
    private double accuracy;

    private String chatMode;

    private String version;

    private KnowledgeConfigSnapshotDTO knowledgeConfigSnapshot;
}

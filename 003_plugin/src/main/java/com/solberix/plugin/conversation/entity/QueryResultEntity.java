/*
 * Holds the outcome of one query within a run, stored in fine_ai_benchmark_query_result and found
 * by run through the run_id index. It is a plain bean: setters fill it, nothing here assigns the
 * inherited id, and no column is checked or derived.
 */
package com.solberix.plugin.conversation.entity;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;

/** 单条 query 的执行结果。 */
@Entity
@Table(name = "fine_ai_benchmark_query_result",
        indexes = {
                @Index(name = "ai_benchmark_result_run_id_idx", columnList = "run_id")
        })
public class QueryResultEntity extends BaseEntity {

    @Column(name = "run_id")
    private String runId;

    @Column(name = "query_id")
    private String queryId;

    @Column(name = "status")
    private String status;

    // A primitive int, so an unset duration reads as 0 and cannot be told apart from a zero-length
    // run; the largest value, 2147483647 ms, is about 24.8 days.
    @Column(name = "duration_ms")
    private int durationMs;

    @Column(name = "result_file_id")
    private String resultFileId;

    // Sized at 16777216 characters (2^24) for large result text, while evaluation allows 8000 and
    // the other strings use the default length.
    @Column(name = "actual_result", length = 16777216)
    private String actualResult;

    @Column(name = "evaluation", length = 8000)
    private String evaluation;

    public String getRunId() {
        return runId;
    }

    public String getQueryId() {
        return queryId;
    }

    public String getStatus() {
        return status;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public String getResultFileId() {
        return resultFileId;
    }

    public String getActualResult() {
        return actualResult;
    }

    public String getEvaluation() {
        return evaluation;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

    public void setResultFileId(String resultFileId) {
        this.resultFileId = resultFileId;
    }

    public void setActualResult(String actualResult) {
        this.actualResult = actualResult;
    }

    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }
}

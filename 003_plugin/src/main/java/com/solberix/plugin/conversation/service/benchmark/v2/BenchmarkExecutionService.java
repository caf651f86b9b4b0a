package com.solberix.plugin.conversation.service.benchmark.v2;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkQueryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunHistoryBean;
import com.solberix.plugin.conversation.bean.benchmark.RunResultBean;

import java.util.List;
import java.util.Optional;

public interface BenchmarkExecutionService {
    /**
     * Start a run and return runId
     */
    String startRun(String setId, UserAuthority userAuthority);

    /**
     * Get run status/progress
     */
    Optional<BenchmarkRunBean> getStatus(String runId);

    /**
     * Stop a running execution
     */
    void stopRun(String runId);

    /**
     * Get history of runs for a set with pagination
     */
    BenchmarkRunHistoryBean getHistory(String setId, int page, int pageSize);

    /**
     * Get full report for a run
     */
    Optional<BenchmarkRunBean> getReport(String runId);

    /**
     * Batch delete run records
     */
    void deleteRuns(List<String> runIds);

    /**
     * Run a single query (test)
     */
    RunResultBean runQuery(String mode,BenchmarkQueryBean queryBean, UserAuthority userAuthority);
}

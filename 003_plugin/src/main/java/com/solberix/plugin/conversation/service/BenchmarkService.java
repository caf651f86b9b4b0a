/*
 * Declares the benchmark operations. Configs are saved per user, listed, fetched and deleted.
 * Expected results are described for a query and stored. Runs are started with the caller's
 * authority and then addressed by the returned run id to be cancelled, inspected, deleted or given
 * feedback. History is read page by page.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkConfigDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkExpectedDataDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunHistoryDTO;

import java.util.List;
import java.util.Optional;

/**
 * 评测：评测配置的增删查、期望结果的生成与保存、评测运行的启动、取消、查询和人工反馈
 */
public interface BenchmarkService {

    BenchmarkConfigDTO saveBenchmarkConfig(BenchmarkConfigDTO config, String userId);

    List<BenchmarkConfigDTO> getBenchmarkConfigs(String userId);

    Optional<BenchmarkConfigDTO> getBenchmarkConfigById(String benchmarkId);

    void deleteBenchmarkConfig(String benchmarkId);

    /**
     * 为问句生成期望结果的描述
     */
    String clarifyQuery(String originalQuery, String subjectId);

    /**
     * Stores the expected data for one query of one benchmark, addressed by both ids. Expected
     * data of this type is what BenchmarkEvaluator matches a run's result rows against.
     */
    void saveExpectedResult(String benchmarkId, String queryId, BenchmarkExpectedDataDTO expectedData);

    /**
     * 启动评测，返回运行 id
     */
    String runBenchmark(String benchmarkId, UserAuthority userAuthority);

    void cancelBenchmark(String runId);

    /**
     * Returns an Optional, so callers must handle a run id that yields nothing.
     */
    Optional<BenchmarkRunDTO> getRunStatus(String runId);

    BenchmarkRunHistoryDTO getRunHistory(int page, int pageSize);

    Optional<BenchmarkRunDTO> getRunDetail(String runId);

    void deleteRun(String runId);

    void saveFeedback(String runId, String queryId, String verdict, String comment, String userId);
}

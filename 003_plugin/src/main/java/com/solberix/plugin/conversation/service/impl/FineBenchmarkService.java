/*
 * Implements the benchmark service by delegating to three collaborators that it builds itself: a
 * persistence store for configs and run history, an LLM service that drafts expected-result
 * descriptions, and a run service that starts, cancels and tracks live runs. Configs get IDs and
 * timestamps before they are saved. Expected results and feedback are written by loading the
 * stored config or run, changing the one matching entry in memory and persisting the whole object
 * again. Run history merges the tasks still held by the run service with the persisted runs, then
 * pages the combined list again.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkClarifyRequestDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkClarifyResponseDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkConfigDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkExpectedDataDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkQueryDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkQueryResultDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunHistoryDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunRequestDTO;
import com.solberix.plugin.conversation.persist.BenchmarkPersistence;
import com.solberix.plugin.conversation.service.BenchmarkService;
import com.solberix.plugin.conversation.service.benchmark.BenchmarkLLMService;
import com.solberix.plugin.conversation.service.benchmark.BenchmarkRunService;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Fine-Bench 模型评测服务实现类
 *
 */
public class FineBenchmarkService implements BenchmarkService {


    private final BenchmarkPersistence persistence;
    private final BenchmarkLLMService llmService;
    private final BenchmarkRunService runService;

    /**
     * Collaborators are constructed directly here rather than injected, so replacing one, for
     * example in tests, means changing this constructor.
     */
    public FineBenchmarkService() {
        this.persistence = new BenchmarkPersistence();
        this.llmService = new BenchmarkLLMService();
        this.runService = new BenchmarkRunService();
    }

    // ==================== Benchmark 配置管理 ====================

    @Override
    public BenchmarkConfigDTO saveBenchmarkConfig(BenchmarkConfigDTO config, String userId) {
        // One timestamp is read once, so a new config gets equal create and update times.
        long now = System.currentTimeMillis();

        // A null or empty ID marks a new config, which gets a random UUID, a create time and the
        // caller as creator; an existing ID keeps its create time and creator, and only the update
        // time changes.
        if (config.getId() == null || config.getId().isEmpty()) {
            config.setId(UUID.randomUUID().toString());
            config.setCreateTime(now);
            config.setCreatorId(userId);
        }
        config.setUpdateTime(now);

        // 为每个query生成ID（如果没有）
        if (config.getQueries() != null) {
            for (BenchmarkQueryDTO query : config.getQueries()) {
                // Queries without an ID get one here so that saveExpectedResult can later find
                // them by queryId.
                if (query.getId() == null || query.getId().isEmpty()) {
                    query.setId(UUID.randomUUID().toString());
                }
            }
        }

        // The caller's config object is changed in place and the same object is returned.
        persistence.persistConfig(config);
        FineLoggerFactory.getLogger().info("Saved benchmark config: " + config.getId());
        return config;
    }

    @Override
    public List<BenchmarkConfigDTO> getBenchmarkConfigs(String userId) {
        List<BenchmarkConfigDTO> allConfigs = persistence.loadConfigs();
        // 返回所有配置，不按用户过滤
        return allConfigs;
    }

    @Override
    public Optional<BenchmarkConfigDTO> getBenchmarkConfigById(String benchmarkId) {
        return persistence.loadConfig(benchmarkId);
    }

    @Override
    public void deleteBenchmarkConfig(String benchmarkId) {
        persistence.deleteConfig(benchmarkId);
        FineLoggerFactory.getLogger().info("Deleted benchmark config: " + benchmarkId);
    }

    // ==================== LLM 预处理 ====================

    @Override
    public String clarifyQuery(String originalQuery, String subjectId) {
        FineLoggerFactory.getLogger().info("Generating expected description for subject: " + subjectId
                + ", query: " + originalQuery);

        BenchmarkClarifyRequestDTO request = new BenchmarkClarifyRequestDTO();
        request.setQuery(originalQuery);
        request.setSubjectId(subjectId);

        BenchmarkClarifyResponseDTO response = llmService.clarifyQuery(request);

        // On failure the error is only logged, so callers cannot tell a failed generation from a
        // successful empty description.
        if (response.isSuccess()) {
            return response.getExpectedDescription();
        }

        FineLoggerFactory.getLogger().warn("Expected description generation failed: " + response.getErrorMessage());
        // 失败时返回空字符串
        return "";
    }

    @Override
    public void saveExpectedResult(String benchmarkId, String queryId, BenchmarkExpectedDataDTO expectedData) {
        // A missing benchmark raises an unchecked RuntimeException instead of being ignored.
        Optional<BenchmarkConfigDTO> configOpt = getBenchmarkConfigById(benchmarkId);
        if (!configOpt.isPresent()) {
            throw new RuntimeException("Benchmark not found: " + benchmarkId);
        }

        BenchmarkConfigDTO config = configOpt.get();

        // 更新对应问题的期望数据
        if (config.getQueries() != null) {
            for (BenchmarkQueryDTO query : config.getQueries()) {
                // queryId must be non-null because equals is called on it; only the first query
                // with that ID is updated, and if none matches the config is still persisted
                // without change.
                if (queryId.equals(query.getId())) {
                    // The DTO passed in is marked confirmed with the current time, so any expected
                    // data saved through this method counts as confirmed.
                    expectedData.setConfirmed(true);
                    expectedData.setConfirmedAt(System.currentTimeMillis());
                    query.setExpectedData(expectedData);
                    break;
                }
            }
        }

        persistence.persistConfig(config);
        FineLoggerFactory.getLogger().info("Saved expected result for query: " + queryId);
    }

    // ==================== 评测运行 ====================

    @Override
    public String runBenchmark(String benchmarkId, UserAuthority userAuthority) {
        // 获取Benchmark配置
        Optional<BenchmarkConfigDTO> configOpt = getBenchmarkConfigById(benchmarkId);
        if (!configOpt.isPresent()) {
            throw new RuntimeException("Benchmark not found: " + benchmarkId);
        }

        BenchmarkConfigDTO config = configOpt.get();

        // 构建运行请求
        BenchmarkRunRequestDTO request = new BenchmarkRunRequestDTO();
        request.setBenchmarkId(benchmarkId);
        // Both evaluation modes are always switched on; callers of this method cannot choose
        // between them.
        request.setEvaluateWithExpectedData(true);
        request.setEvaluateWithLLM(true);

        FineLoggerFactory.getLogger().info("Starting benchmark run for: " + benchmarkId);
        // The returned value is the run ID issued by the run service, which then tracks the run.
        return runService.startRun(config, userAuthority, request);
    }

    @Override
    public void cancelBenchmark(String runId) {
        runService.cancelRun(runId);
        FineLoggerFactory.getLogger().info("Cancelled benchmark run: " + runId);
    }

    @Override
    public Optional<BenchmarkRunDTO> getRunStatus(String runId) {
        BenchmarkRunDTO run = runService.getRunStatus(runId);
        // A null from the run service for this ID becomes an empty Optional.
        return Optional.ofNullable(run);
    }

    // ==================== 历史记录 ====================

    @Override
    public BenchmarkRunHistoryDTO getRunHistory(int page, int pageSize) {
        BenchmarkRunHistoryDTO persistedHistory = persistence.loadRunHistory(page, pageSize);
        
        // 获取正在运行的任务
        List<BenchmarkRunDTO> runningTasks = runService.getRunningTasks();
        // With no running tasks the persisted page is returned as it is, and the full history is
        // not loaded.
        if (runningTasks.isEmpty()) {
            return persistedHistory;
        }
        
        // 将正在运行的任务插入到历史记录前面
        List<BenchmarkRunDTO> allPersistedRuns = persistence.loadAllRunHistory();
        List<BenchmarkRunDTO> allRuns = new ArrayList<>();
        allRuns.addAll(runningTasks);  // 正在运行的在前
        allRuns.addAll(allPersistedRuns);
        
        // 按开始时间倒序排序
        allRuns.sort((a, b) -> Long.compare(b.getStartTime(), a.getStartTime()));
        
        // 重新构建分页结果
        int total = allRuns.size();
        // Pages are zero-based: page 0 starts at index 0.
        int start = page * pageSize;
        // A page past the end returns an empty list but still reports the full total.
        if (start >= allRuns.size()) {
            return new BenchmarkRunHistoryDTO(Collections.emptyList(), total);
        }
        
        int end = Math.min(start + pageSize, allRuns.size());
        // subList returns a view backed by the merged list, not a separate copy.
        return new BenchmarkRunHistoryDTO(allRuns.subList(start, end), total);
    }

    @Override
    public Optional<BenchmarkRunDTO> getRunDetail(String runId) {
        // Only the persisted history is searched here; the run service is not consulted.
        return persistence.loadRunHistory(runId);
    }

    @Override
    public void deleteRun(String runId) {
        persistence.deleteRun(runId);
        FineLoggerFactory.getLogger().info("Deleted benchmark run: " + runId);
    }

    // ==================== 用户反馈 ====================

    @Override
    public void saveFeedback(String runId, String queryId, String verdict, String comment, String userId) {
        // Feedback can be attached only to a run that is already in the persisted history.
        Optional<BenchmarkRunDTO> runOpt = persistence.loadRunHistory(runId);
        if (!runOpt.isPresent()) {
            throw new RuntimeException("Benchmark run not found: " + runId);
        }

        BenchmarkRunDTO run = runOpt.get();

        // 更新对应查询结果的反馈
        if (run.getResults() != null) {
            for (BenchmarkQueryResultDTO result : run.getResults()) {
                // Only the first result with this queryId is updated; if none matches, the run is
                // still persisted without change.
                if (queryId.equals(result.getQueryId())) {
                    // Any verdict other than the exact string AGREE, including null, is stored as
                    // disagreement.
                    result.setManualConfirm("AGREE".equals(verdict));
                    result.setManualFeedback(comment);
                    break;
                }
            }
        }

        persistence.persistRunHistory(run);
        FineLoggerFactory.getLogger().info("Saved feedback for query: " + queryId + " in run: " + runId);
    }
}

/*
 * Runs a saved benchmark's queries in the background and keeps each run's live progress in memory
 * until it finishes. startRun builds a run record, snapshots the business rules for the global
 * scope and for every subject its queries name, registers the record in runningTasks and hands
 * executeRun to a three-thread pool. executeRun takes the queries one after another through
 * executeAndEvaluateQuery, which fetches an answer in SSE or sync mode and then scores it with the
 * evaluator. When the loop ends it tallies evaluations, computes accuracy, persists the run and
 * drops it from memory. cancelRun only flips the status that the loop checks, and getRunStatus
 * reads memory before falling back to persisted history.
 */
package com.solberix.plugin.conversation.service.benchmark;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkConfigDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkDebugResponseDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkEvaluationDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkExecuteRequestDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkQueryDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkQueryResultDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkRunRequestDTO;
import com.solberix.plugin.conversation.dto.benchmark.EvaluationContext;
import com.solberix.plugin.conversation.dto.benchmark.KnowledgeConfigSnapshotDTO;
import com.solberix.plugin.conversation.persist.BenchmarkPersistence;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.type.BusinessType;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.context.PluginContexts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * 基准测试执行服务
 * 负责批量执行测试、管理执行和自动评估
 */
public class BenchmarkRunService {

    /**
     * Performs the actual query call, either plain or SSE, for each benchmark query.
     */
    private final BenchmarkExecuteService executeService;
    /**
     * Scores each answer; its verdict feeds the pass and fail tallies and the accuracy.
     */
    private final BenchmarkEvaluator evaluator;
    /**
     * Stores finished runs; getRunStatus loads from it once a run has left runningTasks.
     */
    private final BenchmarkPersistence persistence;
    private final ExecutorService executor;
    private final ConversationConfigService configService;

    // 全局业务规则的 subjectId 标识
    private static final String GLOBAL_SUBJECT_ID = "__GLOBAL__";

    // 运行中的任务 DTO（Map<runId, runDTO>），实时进度从这里获取
    private final ConcurrentMap<String, BenchmarkRunDTO> runningTasks = new ConcurrentHashMap<>();

    public BenchmarkRunService() {
        this.executeService = new BenchmarkExecuteService();
        this.evaluator = new BenchmarkEvaluator();
        this.persistence = new BenchmarkPersistence();
        this.configService = ConversationContext.getBean(ConversationConfigService.class);
        // At most three runs execute at once; any further startRun calls queue on the pool until a
        // thread is free.
        this.executor = Executors.newFixedThreadPool(3);
    }

    /**
     * 启动测试执行
     *
     * @param config      测试配置
     * @param authority   用户权限
     * @param runRequest  执行请求（包含评估选项）
     * @return 运行任务 ID
     */
    public String startRun(BenchmarkConfigDTO config, UserAuthority authority, BenchmarkRunRequestDTO runRequest) {
        // The random ID is both the key in runningTasks and the key used to load persisted
        // history.
        String runId = UUID.randomUUID().toString();

        // 初始化运行 DTO（内存中）
        BenchmarkRunDTO run = new BenchmarkRunDTO();
        run.setId(runId);
        run.setBenchmarkId(config.getId());
        run.setBenchmarkName(config.getName());
        run.setStartTime(System.currentTimeMillis());
        run.setStatus("RUNNING");
        run.setRunnerId(authority.getUserId());
        // A null query list gives a total of 0, which later leaves accuracy uncomputed.
        run.setTotalCount(config.getQueries() != null ? config.getQueries().size() : 0);
        run.setChatMode(config.getChatMode());
        // A copy-on-write list lets pollers iterate the results while the worker thread inserts or
        // replaces entries through updateRunResultInMemory, without concurrent-modification
        // errors.
        run.setResults(new CopyOnWriteArrayList<>());
        run.setConfigSnapshot(config);
        // Records the plugin version with the run so stored results can be matched to the plugin
        // that produced them.
        run.setVersion(PluginContexts.currentContext().getVersion());  // 设置插件版本
        // 捕获知识化配置快照（业务规则）
        run.setKnowledgeConfigSnapshot(captureKnowledgeConfig(config));

        // 存储到运行中任务集合
        runningTasks.put(runId, run);

        // The run is already in runningTasks at this point, so a poll made right after startRun
        // returns finds it, and the worker's final removal cannot come before the insert.
        FineLoggerFactory.getLogger().info("Starting benchmark run: " + runId + " for benchmark: " + config.getId());

        // 异步执行（run 对象持续更新内存）
        executor.submit(() -> executeRun(run, config, authority, runRequest));

        // Returned at once while the work continues on the pool; callers poll getRunStatus or
        // getRunningTasks with it.
        return runId;
    }

    /**
     * 捕获知识化配置快照
     */
    private KnowledgeConfigSnapshotDTO captureKnowledgeConfig(BenchmarkConfigDTO config) {
        KnowledgeConfigSnapshotDTO snapshot = new KnowledgeConfigSnapshotDTO();
        // The timestamp marks when the rules were read, which is before any query executes.
        snapshot.setSnapshotTime(System.currentTimeMillis());

        // 支持的业务类型列表
        List<BusinessType> businessTypes = Arrays.asList(BusinessType.FIELD, BusinessType.FILTER, BusinessType.BUSINESS);

        // Any exception while reading rules is logged as a warning and the partial snapshot is
        // still returned, so a rule lookup failure never stops the run from starting.
        try {
            // 1. 捕获全局业务规则（subjectId = "__GLOBAL__"）
            List<BusinessRuleBean> globalRules = configService.getBusinessRulesBySubjectIdAndBusinessTypes(
                    GLOBAL_SUBJECT_ID, businessTypes);

            // Global rules are set only when some exist; otherwise that field keeps whatever the
            // new snapshot holds by default.
            if (globalRules != null && !globalRules.isEmpty()) {
                snapshot.setGlobalBusinessRules(
                        globalRules.stream()
                                .map(this::toBusinessRuleSnapshot)
                                .collect(Collectors.toList())
                );
            }

            // 2. 捕获各主题业务规则
            // 从测试用例中获取关联的 subjectId（如果有）
            Set<String> subjectIds = new HashSet<>();
            // The set removes duplicates and null subjects are skipped, so queries on subjects A,
            // A and null lead to one lookup, for A.
            if (config.getQueries() != null) {
                config.getQueries().forEach(q -> {
                    if (q.getSubjectId() != null) {
                        subjectIds.add(q.getSubjectId());
                    }
                });
            }

            // Subjects that have no rules are left out of the map; the map is stored even when it
            // ends up empty.
            Map<String, List<KnowledgeConfigSnapshotDTO.BusinessRuleSnapshot>> subjectRulesMap = new HashMap<>();
            for (String subjectId : subjectIds) {
                List<BusinessRuleBean> subjectRules = configService.getBusinessRulesBySubjectIdAndBusinessTypes(
                        subjectId, businessTypes);
                if (subjectRules != null && !subjectRules.isEmpty()) {
                    subjectRulesMap.put(subjectId,
                            subjectRules.stream()
                                    .map(this::toBusinessRuleSnapshot)
                                    .collect(Collectors.toList())
                    );
                }
            }
            snapshot.setSubjectBusinessRules(subjectRulesMap);

        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("Failed to capture knowledge config snapshot: " + e.getMessage());
        }

        return snapshot;
    }

    /**
     * 转换业务规则快照
     */
    private KnowledgeConfigSnapshotDTO.BusinessRuleSnapshot toBusinessRuleSnapshot(BusinessRuleBean rule) {
        KnowledgeConfigSnapshotDTO.BusinessRuleSnapshot snap = new KnowledgeConfigSnapshotDTO.BusinessRuleSnapshot();
        snap.setRuleId(rule.getRuleId());
        // Enum values are kept as their names so the snapshot holds plain strings, and a null type
        // stays null.
        snap.setBusinessType(rule.getBusinessType() != null ? rule.getBusinessType().name() : null);
        snap.setDescription(rule.getDescription());
        snap.setRangeType(rule.getRangeType() != null ? rule.getRangeType().name() : null);
        snap.setKeywords(rule.getKeywords());
        return snap;
    }

    /**
     * 执行测试运行
     */
    private void executeRun(BenchmarkRunDTO run, BenchmarkConfigDTO config,
                           UserAuthority authority, BenchmarkRunRequestDTO runRequest) {
        // This local list becomes the run's final results in the finally block, replacing the live
        // list that pollers read during execution.
        List<BenchmarkQueryResultDTO> results = new ArrayList<>();

        try {
            List<BenchmarkQueryDTO> queries = config.getQueries();
            // The finally block still runs after this return, so end time is set again, results
            // are written, the run is persisted a second time and is removed from memory.
            if (queries == null || queries.isEmpty()) {
                run.setStatus("SUCCESS");
                run.setEndTime(System.currentTimeMillis());
                persistence.persistRunHistory(run);
                return;
            }

            for (BenchmarkQueryDTO query : queries) {
                // Cancellation is checked only between queries; a query already in progress
                // finishes before the loop stops.
                if ("CANCELLED".equals(run.getStatus())) {
                    FineLoggerFactory.getLogger().info("Benchmark run cancelled: " + run.getId());
                    break;
                }

                try {
                    // 执行并评估查询（统一流程）
                    BenchmarkQueryResultDTO result = executeAndEvaluateQuery(query, config.getChatMode(), authority, runRequest, run);
                    results.add(result);

                    // 更新进度
                    run.setCompletedCount(results.size());
                    // Counts the execution status, not the evaluation verdict, so an answer that
                    // came back but was judged FAIL still adds to the success count.
                    if ("SUCCESS".equals(result.getStatus())) {
                        run.setSuccessCount(run.getSuccessCount() + 1);
                    } else {
                        run.setFailedCount(run.getFailedCount() + 1);
                    }

                    FineLoggerFactory.getLogger().info("Query " + results.size() + "/" + queries.size() +
                            " completed: " + result.getStatus() + ", score: " + result.getAutoConfidence());

                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("Error executing query: " + query.getId(), e);

                    BenchmarkQueryResultDTO errorResult = new BenchmarkQueryResultDTO();
                    errorResult.setQueryId(query.getId());
                    errorResult.setQuery(query.getEffectiveQuery());
                    errorResult.setSubjectId(query.getSubjectId());
                    errorResult.setStatus("ERROR");
                    errorResult.setErrorMessage(e.getMessage());
                    results.add(errorResult);

                    run.setCompletedCount(results.size());
                    run.setFailedCount(run.getFailedCount() + 1);
                }
            }

            // 完成（已取消的运行保持 CANCELLED 状态）
            if (!"CANCELLED".equals(run.getStatus())) {
                // A cancelled run keeps CANCELLED, so the status tells whether every query was
                // attempted.
                run.setStatus("SUCCESS");
            }

        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Benchmark run failed: " + run.getId(), e);
            // Only failures outside the per-query handling, such as reading the query list, mark
            // the whole run FAILED.
            run.setStatus("FAILED");
        } finally {
            // 统一写入终态字段（CANCELLED/FAILED/SUCCESS）
            run.setEndTime(System.currentTimeMillis());
            // Final results keep query order and include error entries, unlike the live list,
            // which only received queries that reached evaluation.
            run.setResults(results);

            // 统计评估结果
            int evalPassCount = 0;
            int evalFailCount = 0;
            // PASS counts as a pass; FAIL, PARTIAL and ERROR count as fails; a null or any other
            // verdict counts as neither.
            for (BenchmarkQueryResultDTO result : results) {
                String evaluation = result.getAutoEvaluation();
                if ("PASS".equals(evaluation)) {
                    evalPassCount++;
                } else if ("FAIL".equals(evaluation) || "PARTIAL".equals(evaluation) || "ERROR".equals(evaluation)) {
                    evalFailCount++;
                }
            }
            run.setEvaluationPassCount(evalPassCount);
            run.setEvaluationFailCount(evalFailCount);

            // 计算准确率
            if (run.getTotalCount() > 0) {
                // Divides by the total, not by completed queries: with 10 queries, a cancel after
                // 4 and 3 passes, accuracy is 3 / 10 × 100 = 30.0.
                run.setAccuracy((double) evalPassCount / run.getTotalCount() * 100.0);
            }

            // 持久化历史记录
            try {
                // A persistence failure is only logged, and the run is still removed from memory
                // afterwards, so getRunStatus can no longer find it anywhere.
                persistence.persistRunHistory(run);
                FineLoggerFactory.getLogger().info("Benchmark run completed: " + run.getId() +
                        ", status: " + run.getStatus() +
                        ", evalPass: " + evalPassCount + ", evalFail: " + evalFailCount +
                        ", accuracy: " + String.format("%.1f%%", run.getAccuracy()));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Failed to persist run history: " + run.getId(), e);
            }

            // 清理运行中任务
            runningTasks.remove(run.getId());
        }
    }

    /**
     * 执行并评估单个查询（统一流程）
     */
    private BenchmarkQueryResultDTO executeAndEvaluateQuery(BenchmarkQueryDTO query,
                                       String chatMode, UserAuthority authority,
                                       BenchmarkRunRequestDTO runRequest,
                                       BenchmarkRunDTO run) {
        // The phase moves from fetching to evaluating to completed; on an exception it stays at
        // whichever phase had been reached.
        BenchmarkQueryResultDTO result = new BenchmarkQueryResultDTO();
        result.setQueryId(query.getId());
        result.setQuery(query.getEffectiveQuery());
        result.setSubjectId(query.getSubjectId());
        // 设置当前执行阶段
        result.setCurrentPhase("fetching");

        long startTime = System.currentTimeMillis();

        try {
            // 构建调试请求
            BenchmarkExecuteRequestDTO debugRequest = new BenchmarkExecuteRequestDTO();
            debugRequest.setQuery(query.getEffectiveQuery());
            debugRequest.setSubjectId(query.getSubjectId());
            debugRequest.setChatMode(chatMode);

            BenchmarkDebugResponseDTO debugResponse;

            // SMART mode goes through the SSE path and every other mode goes through the sync
            // path; the recorded mode later decides whether SSE-only fields are copied.
            if ("SMART".equals(chatMode)) {
                debugResponse = executeService.debugQueryWithSSE(debugRequest, authority);
                result.setExecutionMode("SSE");
            } else {
                debugResponse = executeService.debugQuery(debugRequest, authority);
                result.setExecutionMode("SYNC");
            }

            // Measures only the fetch, because it is taken before evaluation; the catch block
            // overwrites it with time elapsed up to the exception.
            result.setExecutionTime(System.currentTimeMillis() - startTime);

            // A failed response is returned without evaluation and never enters the live list, so
            // pollers do not see it until the run ends.
            if (!debugResponse.isSuccess()) {
                result.setStatus("ERROR");
                result.setErrorMessage(debugResponse.getErrorMessage());
                result.setCurrentPhase("completed");
                return result;
            }

            result.setStatus("SUCCESS");
            // Prefers the response's result and falls back to its chat result when that is null.
            result.setChatResult(debugResponse.getResult() != null ? debugResponse.getResult() : debugResponse.getChatResult());

            // SSE 三分区数据
            if ("SSE".equals(result.getExecutionMode())) {
                result.setSseProgress(debugResponse.getSseProgress());
                result.setThinkingContent(debugResponse.getThinkingContent());
                // 耗时统计
                result.setPhaseDurations(debugResponse.getPhaseDurations());
            }

            // 解析后的数据采样（限制 100 行）
            List<List<Object>> allRows = debugResponse.getParsedRows();
            // Keeps the first 100 rows as a view of the original list, so 250 rows give rows 0 to
            // 99, while 100 rows or fewer, or null, pass through unchanged.
            List<List<Object>> sampledRows = allRows != null && allRows.size() > 100 ? allRows.subList(0, 100) : allRows;
            result.setParsedHeaders(debugResponse.getParsedHeaders());
            result.setParsedRows(sampledRows);

            // 更新阶段并同步到内存
            result.setCurrentPhase("evaluating");
            // The live list holds this same object, so the later score fields and the completed
            // phase become visible to pollers without another update.
            updateRunResultInMemory(run, result);

            // 评估（使用采样数据）
            EvaluationContext context = buildEvaluationContext(query);
            // The evaluator sees only the sampled rows, so data checks judge at most the first 100
            // rows; the request flags switch expected-data matching and LLM judging on or off.
            BenchmarkEvaluationDTO evaluation = evaluator.evaluate(
                query,
                debugResponse.getParsedHeaders(),
                sampledRows,  // 传递采样数据（已限制100行）
                runRequest.isEvaluateWithExpectedData(),
                runRequest.isEvaluateWithLLM(),
                context,
                debugResponse.getConclusionQuery(),
                debugResponse.getIntentionInfo()
            );

            // 设置评估结果（包含理由和数据匹配度）
            result.setAutoConfidence(evaluation.getFinalScore());
            // This verdict string is what the run-level tally in executeRun counts.
            result.setAutoEvaluation(evaluation.getEvaluationResult());
            result.setSemanticScore(evaluation.getSemanticScore());
            result.setFieldScore(evaluation.getFieldScore());
            result.setDataScore(evaluation.getDataScore());
            // 评估理由
            result.setSemanticReason(evaluation.getSemanticReason());
            result.setFieldReason(evaluation.getFieldReason());
            result.setDataReason(evaluation.getDataReason());
            result.setExplanation(evaluation.getExplanation());
            result.setSuggestions(evaluation.getSuggestions());
            // 数据匹配度详情
            result.setDataMatchScore(evaluation.getDataMatchScore());

            // 透传结论与意图信息
            result.setConclusionQuery(debugResponse.getConclusionQuery());
            result.setIntentionInfo(debugResponse.getIntentionInfo());

            // 完成阶段
            result.setCurrentPhase("completed");

        } catch (Exception e) {
            result.setStatus("ERROR");
            // No evaluation fields are set here, so this result adds to neither evaluation tally.
            result.setErrorMessage(e.getMessage());
            result.setExecutionTime(System.currentTimeMillis() - startTime);
        }

        return result;
    }

    /**
     * 更新内存中的运行结果（用于实时阶段更新）
     */
    private void updateRunResultInMemory(BenchmarkRunDTO run, BenchmarkQueryResultDTO result) {
        // Replaces the first entry with the same query ID, or appends one; two queries sharing an
        // ID therefore share one live slot.
        if (run.getResults() != null) {
            // 查找并替换同 ID 的结果
            boolean found = false;
            for (int i = 0; i < run.getResults().size(); i++) {
                if (run.getResults().get(i).getQueryId().equals(result.getQueryId())) {
                    run.getResults().set(i, result);
                    found = true;
                    break;
                }
            }
            if (!found) {
                run.getResults().add(result);
            }
        }
    }

    /**
     * 构建评估上下文
     */
    private EvaluationContext buildEvaluationContext(BenchmarkQueryDTO query) {
        // Carries the subject and the expected description for the evaluator's semantic judgement.
        return EvaluationContext.builder()
                .subjectId(query.getSubjectId())
                .expectedDescription(query.getEffectiveExpectedDescription())
                .build();
    }

    /**
     * 取消测试运行
     */
    public void cancelRun(String runId) {
        // Only runs still in memory can be cancelled; unknown or finished IDs are ignored without
        // error.
        BenchmarkRunDTO run = runningTasks.get(runId);
        if (run != null) {
            run.setStatus("CANCELLED");
            FineLoggerFactory.getLogger().info("Cancelling benchmark run: " + runId);
        }
    }

    /**
     * 获取运行状态
     */
    public BenchmarkRunDTO getRunStatus(String runId) {
        // 先从内存中获取（运行中的任务）
        BenchmarkRunDTO run = runningTasks.get(runId);
        // In-flight runs are served from memory so counts and phases are live; otherwise stored
        // history is used, and null is returned when none exists.
        if (run != null) {
            return run;
        }

        // 从持久化存储加载历史记录
        return persistence.loadRunHistory(runId).orElse(null);
    }

    /**
     * 获取所有运行中的任务（用于实时进度展示）
     */
    public List<BenchmarkRunDTO> getRunningTasks() {
        // The list is a copy, but the run objects in it are the same ones the worker threads keep
        // updating.
        return new ArrayList<>(runningTasks.values());
    }
}

/*
 * Runs benchmark sets of queries through the chat pipeline and scores each answer with an LLM.
 * startRun registers an in-memory run bean in runningTasks and hands it to a pool thread, where
 * executeRun works through the queries in order. For each query it opens a session, answers
 * through either the grammar chat or the streamed AI chat, writes chart data to per-chart result
 * files, and asks the LLM to score the answer against the expected standard. At the end of a run,
 * chart data is stripped from the results and the run is saved; getStatus and getReport later read
 * it back and reattach that data from the result files.
 */
package com.solberix.plugin.conversation.service.benchmark.v2.impl;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkQueryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkRunHistoryBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSetBean;
import com.solberix.plugin.conversation.bean.benchmark.BenchmarkSourceType;
import com.solberix.plugin.conversation.bean.benchmark.RunResultBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.benchmark.v2.AIBenchmarkResolvedChartDTO;
import com.solberix.plugin.conversation.dto.benchmark.v2.AIBenchmarkResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.persist.BenchmarkBIResultPersistence;
import com.solberix.plugin.conversation.repository.BenchmarkRunRepo;
import com.solberix.plugin.conversation.repository.BenchmarkSetRepo;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.SyncStreamChatService;
import com.solberix.plugin.conversation.service.benchmark.BenchmarkLLMService;
import com.solberix.plugin.conversation.service.benchmark.v2.BenchmarkExecutionService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/** Benchmark 执行服务实现. */
@AutoBind
public class FineBenchmarkExecutionService implements BenchmarkExecutionService {
    /** LLM 评估通过阈值（score >= 阈值 视为 PASS）. */
    private static final int LLM_PASS_SCORE = 80;

    /**
     * One pool shared by every run of this service, so at most three runs execute at once and
     * further submissions wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Live runs keyed by runId, written by the thread that calls startRun and read or removed by
     * request threads and pool threads, hence a concurrent map; getStatus looks here before the
     * repository.
     */
    private final Map<String, BenchmarkRunBean> runningTasks = new ConcurrentHashMap<>();

    /**
     * Result files are keyed as fileId + "_" + chart index; persistAIChatResult writes them and
     * enrichResultBean reads them back with the same key.
     */
    private final BenchmarkBIResultPersistence biResultPersistence = new BenchmarkBIResultPersistence();

    /**
     * These collaborators are looked up once, when the service is constructed, so
     * ConversationContext must already be able to supply them at that point.
     */
    private final BenchmarkSetRepo benchmarkSetRepo = ConversationContext.getBean(BenchmarkSetRepo.class);
    private final BenchmarkRunRepo benchmarkRunRepo = ConversationContext.getBean(BenchmarkRunRepo.class);
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);
    private final SyncStreamChatService syncStreamChatService = ConversationContext.getBean(SyncStreamChatService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);
    private final BIResultParserResolver biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);

    /** LLM 评估服务. */
    private final BenchmarkLLMService benchmarkLLMService = new BenchmarkLLMService();

    /**
     * 启动一次 Benchmark 评测任务.
     *
     * @param benchmarkSetId 评测集ID
     * @param userAuthority 用户权限
     * @return 生成的 runId
     */
    @Override
    public String startRun(String benchmarkSetId, UserAuthority userAuthority) {
        // The same runId is the key in runningTasks, the id of the saved record and the value
        // returned to the caller.
        String runId = UUID.randomUUID().toString();

        // 1. 获取数据
        BenchmarkSetBean setBean = benchmarkSetRepo.getById(benchmarkSetId)
                .orElseThrow(() -> new RuntimeException("BenchmarkSet not found"));
        // totalCount is fixed from this list, and the worker iterates this same list, so queries
        // added to the set afterwards are not part of this run.
        List<BenchmarkQueryBean> queries = benchmarkSetRepo.getQueriesBySetId(benchmarkSetId);

        // 2. 创建 Run Bean
        BenchmarkRunBean runBean = new BenchmarkRunBean();
        runBean.setId(runId);
        runBean.setBenchmarkSetId(benchmarkSetId);
        runBean.setBenchmarkSetName(setBean.getName());
        runBean.setStatus("RUNNING");
        runBean.setStartTime(System.currentTimeMillis());
        runBean.setTotalCount(queries.size());
        // A copy-on-write list lets the worker append results while getStatus callers iterate the
        // same list on other threads.
        runBean.setResults(new java.util.concurrent.CopyOnWriteArrayList<>());

        // 3. 注册并提交异步任务
        runningTasks.put(runId, runBean);
        // The bean is registered before submission, so getStatus and stopRun can find the run at
        // once; this method returns without waiting for any query to run.
        executor.submit(() -> executeRun(setBean.getMode(), runBean, queries, userAuthority));

        return runId;
    }

    /**
     * 执行评测任务的具体逻辑.
     * 注意：ConversationSession 相关操作全部封装在 executeQuery 内部，每个 Query 独立打开会话.
     */
    private void executeRun(String mode, BenchmarkRunBean run, List<BenchmarkQueryBean> queries, UserAuthority userAuthority) {
        try {
            for (BenchmarkQueryBean query : queries) {
                // The stop flag is checked only between queries, so a query already in progress
                // finishes and is counted before the loop ends.
                if ("STOPPED".equals(run.getStatus())) {
                    break;
                }

                // Passing true closes each query's session once it is done, so a run does not
                // leave one open session per query.
                RunResultBean result = executeQuery(mode, query, userAuthority, true);
                run.getResults().add(result);
                // Only PASS counts as a pass; FAIL and ERROR both add to failCount. For example,
                // results PASS, FAIL, ERROR give passCount 1 and failCount 2.
                run.setPassCount(run.getPassCount() + ("PASS".equals(result.getStatus()) ? 1 : 0));
                run.setFailCount(run.getFailCount() + ("PASS".equals(result.getStatus()) ? 0 : 1));
            }
            // A stopped run keeps STOPPED and is still stamped and saved with the results it has
            // so far.
            if (!"STOPPED".equals(run.getStatus())) {
                run.setStatus("COMPLETED");
            }
            run.setEndTime(System.currentTimeMillis());
            // Saving turns each actualResult into a JSON string in place, on the same bean that
            // getStatus can still return until the finally block removes it from runningTasks.
            saveRunRecord(run);
        } catch (Exception e) {
            // Reached when the loop or the save throws; the run is then not saved, and endTime
            // stays unset if the exception came before it was stamped.
            run.setStatus("FAILED");
            FineLoggerFactory.getLogger().error("Benchmark run failed", e);
        } finally {
            // A failed run stays in memory so getStatus can still report it. On other paths
            // removal lets getStatus switch to the repository copy.
            if (!"FAILED".equals(run.getStatus())) {
                runningTasks.remove(run.getId());
            }
        }
    }

    /**
     * 执行单个 Query, 每个 Query 独立获取 session.
     *
     * @param mode 运行模式（智能问数/快速响应）
     * @param query 评测 Query
     * @param userAuthority 用户权限
     * @param closeSession 执行后是否关闭会话
     * @return RunResultBean
     */
    private RunResultBean executeQuery(String mode, BenchmarkQueryBean query, UserAuthority userAuthority, boolean closeSession) {
        // Query id, text and check mode are copied first, so even an ERROR result identifies its
        // query.
        RunResultBean result = new RunResultBean();
        result.setQueryId(query.getId());
        result.setQueryText(query.getText());
        result.setCheckMode(query.getCheckMode());
        long start = System.currentTimeMillis();
        String subjectId = query.getSubjectId();
        // This stays null until a session is open, so the finally block does not try to close a
        // session that was never opened.
        String chatSessionId = null;

        try {
            SessionDTO session = getSessionDTO(query, userAuthority);
            chatSessionId = session.getChatSessionId();

            // 填充 subjectData 和 allFields
            fillResultWithSessionInfo(result, chatSessionId, subjectId);

            // After this call, status is PASS only if the chat produced a result; applyEvaluation
            // may still downgrade it to FAIL.
            executeByMode(mode, query, userAuthority, subjectId, chatSessionId, result);

            // 关键流程：执行后评估
            applyEvaluation(query, result);

            // Duration is set only on the success path, in seconds as a double: 2350 ms gives
            // 2.35.
            result.setDurationSeconds((System.currentTimeMillis() - start) / 1000.0);
        } catch (Exception e) {
            // Errors from opening the session, the chat or persistence land here and skip the LLM.
            // applyEvaluation catches its own exceptions, so it does not reach this block.
            result.setStatus("ERROR");
            result.setDiffMessage(e.getMessage());
            result.setEvaluation(buildExecutionFailedEvaluation(e.getMessage()));
            FineLoggerFactory.getLogger().error("Execute query error: " + query.getText(), e);
        } finally {
            if (closeSession && chatSessionId != null) {
                try {
                    // A failure to close is only logged, so the result built above is still
                    // returned.
                    sessionService.closeSession(chatSessionId);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().warn("Failed to close session: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /** 按运行模式选择问数链路. */
    private void executeByMode(String mode, BenchmarkQueryBean query, UserAuthority userAuthority, String subjectId, String chatSessionId, RunResultBean result) {
        // Only the exact string "FAST" selects the grammar path; any other mode value, including
        // null, runs the smart chat.
        if ("FAST".equals(mode)) {
            executeSpeedChat(query, userAuthority, subjectId, chatSessionId, result);
            return;
        }
        executeSmartChat(query, userAuthority, chatSessionId, result);
    }

    /** 快速响应模式执行（语法检索链路）. */
    private void executeSpeedChat(BenchmarkQueryBean query, UserAuthority userAuthority, String subjectId, String chatSessionId, RunResultBean result) {
        QuerySentence sentence = getQuerySentence(query, subjectId);
        String queryId = UUID.randomUUID().toString();
        // Each call gets a fresh random queryId and uses the GRAMMAR response strategy.
        AIChatResultDTO chatResult = chatService.chat("DataQuery", queryId, sentence, chatSessionId, userAuthority, true, ResponseStrategy.GRAMMAR, null, false);

        // When there is no result or no chart, status is left unset; applyEvaluation then treats
        // the query as not PASS and records an execution-failure evaluation.
        if (chatResult != null && !chatResult.getResolvedCharts().isEmpty()) {
            String fileId = UUID.randomUUID().toString();
            AIBenchmarkResultDTO benchmarkResult = persistAIChatResult(chatResult, fileId);
            result.setActualResult(benchmarkResult);
            result.setResultFileId(fileId);
            result.setStatus("PASS");
            // 提取 modelId
            AIResolvedChartDTO chart = chatResult.getResolvedCharts().get(0);
            // Only the first chart's modelId is recorded, even when several charts come back.
            result.setModelId(chart.getModelId());
        }
    }

    @NotNull
    private static QuerySentence getQuerySentence(BenchmarkQueryBean query, String subjectId) {
        // A tag-sourced query gets a sentence with no subject; every other query is bound to its
        // subjectId.
        if (query.getSourceType() == BenchmarkSourceType.TAG) {
            return QuerySentence.createSimpleSentence(query.getText());
        }
        return QuerySentence.createSimpleSentence(query.getText(), subjectId);
    }

    /** 智能问数模式执行（AI 链路）. */
    private void executeSmartChat(BenchmarkQueryBean query, UserAuthority userAuthority, String chatSessionId, RunResultBean result) {
        // Unlike fast mode, this sentence never carries a subjectId, whatever the query's source
        // type.
        ChatStreamRequestDTO streamRequest = SyncStreamChatService.buildRequest(query.getText(), QuerySentence.createSimpleSentence(query.getText()), chatSessionId);
        // The worker thread blocks here until the streamed chat finishes; an empty Optional marks
        // the query as ERROR.
        Optional<AIChatResultDTO> chatResultOpt = syncStreamChatService.executeAndWait(streamRequest, userAuthority);

        if (chatResultOpt.isPresent()) {
            AIChatResultDTO chatResult = chatResultOpt.get();
            String fileId = UUID.randomUUID().toString();
            AIBenchmarkResultDTO benchmarkResult = persistAIChatResult(chatResult, fileId);
            result.setActualResult(benchmarkResult);
            result.setResultFileId(fileId);
            result.setStatus("PASS");
            // As in fast mode, modelId comes from the first resolved chart.
            result.setModelId(chatResult.getResolvedCharts().get(0).getModelId());
        } else {
            result.setStatus("ERROR");
        }
    }

    /** 执行完成后调用 LLM 评估，score >= 阈值 才记为 PASS. */
    private void applyEvaluation(BenchmarkQueryBean query, RunResultBean result) {
        // No LLM call is made for results that did not execute; the reason is the existing
        // diffMessage when present, otherwise a default failure text.
        if (!"PASS".equals(result.getStatus())) {
            String reason = StringUtils.isNotBlank(result.getDiffMessage()) ? result.getDiffMessage() : "执行失败，未产出有效结果";
            result.setEvaluation(buildExecutionFailedEvaluation(reason));
            return;
        }
        try {
            JSONObject requestPayload = buildEvaluationRequestPayload(query, result.getActualResult());
            String prompt = buildEvaluationPrompt(requestPayload);
            String llmResponse = benchmarkLLMService.chat(prompt);
            JSONObject evaluation = parseEvaluationResponse(llmResponse);
            // A missing score, or one of the error objects built by parseEvaluationResponse,
            // carries 0 and so normalizes to a failing 0.
            int score = normalizeScore(evaluation.getDoubleValue("score"));
            // With a threshold of 80, a raw score of 0.79 gives 79 and fails, while 0.8 or 80
            // gives 80 and passes.
            boolean passed = score >= LLM_PASS_SCORE;
            // The reason is taken from "reason", falling back to "explanation" when "reason" is
            // blank.
            String reason = evaluation.getString("reason");
            if (StringUtils.isBlank(reason)) {
                reason = evaluation.getString("explanation");
            }
            // The normalized score, the computed pass flag and the threshold overwrite whatever
            // the LLM returned, so the stored pass value always agrees with the stored score.
            evaluation.put("score", score);
            evaluation.put("pass", passed);
            evaluation.put("threshold", LLM_PASS_SCORE);
            evaluation.put("mode", "LLM");
            result.setEvaluation(evaluation);
            if (!passed) {
                result.setStatus("FAIL");
                // An existing diffMessage is kept; the LLM's reason only fills an empty one.
                if (StringUtils.isBlank(result.getDiffMessage())) {
                    result.setDiffMessage(StringUtils.isNotBlank(reason) ? reason : "LLM评估未通过");
                }
            }
        } catch (Exception e) {
            // Reached mainly when the LLM call itself throws, since parse problems come back as
            // error objects rather than exceptions; the query then counts as FAIL.
            FineLoggerFactory.getLogger().error("LLM evaluation failed for query: " + query.getText(), e);
            result.setStatus("FAIL");
            result.setEvaluation(buildEvaluationError(e.getMessage()));
            if (StringUtils.isBlank(result.getDiffMessage())) {
                result.setDiffMessage("LLM评估失败: " + e.getMessage());
            }
        }
    }

    /** 构造交给 LLM 评估的原始入参（用户问题 + 预期标准 + 实际执行结果）. */
    private JSONObject buildEvaluationRequestPayload(BenchmarkQueryBean query, Object actualResult) {
        JSONObject payload = new JSONObject();
        payload.put("queryText", query.getText());
        payload.put("checkMode", query.getCheckMode());
        // The expected result is passed to the LLM unchanged as the judging standard.
        payload.put("expectedStandard", query.getExpectedResult());

        JSONObject actual = new JSONObject();
        // Only an AIBenchmarkResultDTO adds fields; for anything else the LLM sees an empty
        // actualResult object.
        if (actualResult instanceof AIBenchmarkResultDTO) {
            AIBenchmarkResultDTO benchmarkResult = (AIBenchmarkResultDTO) actualResult;
            actual.put("conclusion", benchmarkResult.getConclusion());
            actual.put("queryAnalysis", benchmarkResult.getQueryAnalysis());
            if (CollectionUtils.isNotEmpty(benchmarkResult.getResolvedCharts())) {
                // Only the first chart goes into the prompt, with at most 20 rows.
                AIBenchmarkResolvedChartDTO chart = benchmarkResult.getResolvedCharts().get(0);
                actual.put("headers", chart.getParsedHeaders());
                actual.put("rows", limitRows(chart.getParsedRows(), 20));
                actual.put("subjectId", chart.getSubjectId());
            }
        }
        payload.put("actualResult", actual);
        return payload;
    }

    /** 限制评估输入中的结果行数，避免提示词过大. */
    private List<List<Object>> limitRows(List<List<Object>> rows, int maxRows) {
        // A null, empty or short enough list is returned unchanged rather than copied.
        if (CollectionUtils.isEmpty(rows) || rows.size() <= maxRows) {
            return rows;
        }
        // The sublist is copied into a new list, so 57 rows become an independent list of the
        // first 20.
        return new ArrayList<>(rows.subList(0, maxRows));
    }

    /** 生成 LLM 评估提示词，要求严格返回 JSON 结构. */
    private String buildEvaluationPrompt(JSONObject requestPayload) {
        StringBuilder builder = new StringBuilder();
        builder.append("你是一个BI问答评估专家。请根据用户问题、用户提供的预期评判标准、以及系统实际返回结果，判断结果是否正确。\n");
        builder.append("请务必返回JSON，不要返回其他文本。\n\n");
        builder.append("评分规则：\n");
        builder.append("1. score 范围是 0-100 的整数。\n");
        // The threshold in the prompt comes from the same constant that applyEvaluation checks, so
        // the two always match.
        builder.append("2. score >= ").append(LLM_PASS_SCORE).append(" 代表 pass=true，否则 pass=false。\n");
        builder.append("3. 执行结果如果明显未回答用户问题，应给低分。\n");
        builder.append("4. reason 给出简明判断依据。\n\n");
        builder.append("输入数据如下：\n");
        builder.append(requestPayload.toJSONString()).append("\n\n");
        builder.append("请严格输出如下JSON结构：\n");
        // A sample of the exact JSON shape the LLM should return; parseEvaluationResponse reads
        // score and reason from it.
        builder.append("{\"score\":85,\"pass\":true,\"reason\":\"...\",\"evidence\":[\"...\",\"...\"]}");
        return builder.toString();
    }

    /** 解析 LLM 评估结果，兼容包裹文本场景. */
    private JSONObject parseEvaluationResponse(String llmResponse) {
        // A blank reply becomes an error evaluation with score 0 rather than an exception.
        if (StringUtils.isBlank(llmResponse)) {
            return buildEvaluationError("LLM返回为空");
        }
        try {
            String content = llmResponse.trim();
            // Text from the first "{" to the last "}" is kept, so prose around the JSON is
            // dropped: "Result: {\"score\":90} done" becomes "{\"score\":90}".
            int start = content.indexOf("{");
            int end = content.lastIndexOf("}");
            if (start >= 0 && end > start) {
                content = content.substring(start, end + 1);
            }
            // If parsing returns null or throws, an error evaluation is returned instead, so
            // applyEvaluation always gets an object.
            JSONObject parsed = JSONObject.parseObject(content);
            if (parsed != null) {
                return parsed;
            }
            return buildEvaluationError("无法解析LLM返回");
        } catch (Exception e) {
            return buildEvaluationError("解析LLM返回失败: " + e.getMessage());
        }
    }

    /** 兼容 0~1 与 0~100 的评分格式. */
    private int normalizeScore(double rawScore) {
        // Values up to 1 are treated as fractions and scaled: 0.85 becomes 85, 92 stays 92, 130 is
        // capped at 100, and -3 becomes -300 and is raised to 0.
        double score = rawScore;
        if (score <= 1d) {
            score = score * 100d;
        }
        int rounded = (int) Math.round(score);
        if (rounded < 0) {
            return 0;
        }
        return Math.min(rounded, 100);
    }

    /** “执行失败即失败”的标准评估结果. */
    private JSONObject buildExecutionFailedEvaluation(String reason) {
        // The mode EXECUTION marks a query that failed before any LLM scoring, unlike the LLM mode
        // used in buildEvaluationError.
        JSONObject evaluation = new JSONObject();
        evaluation.put("score", 0);
        evaluation.put("pass", false);
        evaluation.put("threshold", LLM_PASS_SCORE);
        evaluation.put("mode", "EXECUTION");
        evaluation.put("reason", StringUtils.isNotBlank(reason) ? reason : "执行失败");
        return evaluation;
    }

    /** LLM 评估异常时的兜底结果. */
    private JSONObject buildEvaluationError(String reason) {
        // This has the same shape as a real LLM evaluation with score 0, so parse failures flow
        // through applyEvaluation as ordinary failing scores.
        JSONObject evaluation = new JSONObject();
        evaluation.put("score", 0);
        evaluation.put("pass", false);
        evaluation.put("threshold", LLM_PASS_SCORE);
        evaluation.put("mode", "LLM");
        evaluation.put("reason", StringUtils.isNotBlank(reason) ? reason : "评估失败");
        return evaluation;
    }

    /** 按用例来源打开会话. */
    private SessionDTO getSessionDTO(BenchmarkQueryBean query, UserAuthority userAuthority) {
        // A tag source opens by tag id, a subject id for which isDCSubjectId holds opens by the
        // query text with "public", and any other query opens by its subject id.
        if (query.getSourceType() == BenchmarkSourceType.TAG) {
            return sessionService.openSessionByTagId(query.getTagId(), userAuthority);
        } else if (ConversationSubjectUtil.isDCSubjectId(query.getSubjectId())) {
            return sessionService.openSessionByQuery(query.getText(), "public", userAuthority);
        } else {
            return sessionService.openSessionBySubjectId(query.getSubjectId(), userAuthority);
        }
    }

    /** 保存前对所有 AIBenchmarkResultDTO 进行瘦身，避免将海量数据存入数据库. */
    private void saveRunRecord(BenchmarkRunBean bean) {
        // Each full result is replaced in place by the JSON string of its shell; enrichResultBean
        // parses that string back when a report is read.
        if (bean.getResults() != null) {
            for (RunResultBean resBean : bean.getResults()) {
                if (resBean.getActualResult() instanceof AIBenchmarkResultDTO) {
                    AIBenchmarkResultDTO fullDTO = (AIBenchmarkResultDTO) resBean.getActualResult();
                    AIBenchmarkResultDTO shell = createShell(fullDTO);
                    resBean.setActualResult(HistoryObjectMapper.writeValueAsString(shell));
                }
            }
        }
        benchmarkRunRepo.saveRun(bean);
    }

    @Override
    public Optional<BenchmarkRunBean> getStatus(String runId) {
        // While a run is live, callers see the in-memory bean with its current counts; after
        // removal the saved, enriched record is returned.
        BenchmarkRunBean runningTask = runningTasks.get(runId);
        if (runningTask != null) {
            return Optional.of(runningTask);
        }
        return getReport(runId);
    }

    @Override
    public void stopRun(String runId) {
        // An unknown or already finished runId is ignored; a live run only gets its status flag
        // set, and executeRun stops at its next check.
        BenchmarkRunBean task = runningTasks.get(runId);
        if (task != null) {
            task.setStatus("STOPPED");
        }
    }

    /**
     * 获取执行历史.
     *
     * @param benchmarkSetId 评测集ID
     * @param page 页码
     * @param size 每页数量
     * @return BenchmarkRunHistoryBean
     */
    @Override
    public BenchmarkRunHistoryBean getHistory(String benchmarkSetId, int page, int size) {
        // The page contents and the total both come from the repository, so paging rules are
        // whatever getBySetId applies.
        List<BenchmarkRunBean> data = benchmarkRunRepo.getBySetId(benchmarkSetId, page, size);
        long total = benchmarkRunRepo.countBySetId(benchmarkSetId);
        return new BenchmarkRunHistoryBean(data, total);
    }

    @Override
    public Optional<BenchmarkRunBean> getReport(String runId) {
        // Enrichment runs on every call, and each result opens and closes an admin session for its
        // metadata.
        return benchmarkRunRepo.getById(runId).map(bean -> {
            if (bean.getResults() != null) {
                for (RunResultBean resBean : bean.getResults()) {
                    enrichResultBean(resBean);
                }
            }
            return bean;
        });
    }

    /** 批量删除评测任务记录. */
    @Override
    public void deleteRuns(List<String> runIds) {
        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(runIds)) {
            return;
        }
        benchmarkRunRepo.deleteByRunIds(runIds);
        // In-memory entries are also dropped, such as failed runs that executeRun keeps there.
        runIds.forEach(runningTasks::remove);
    }

    /**
     * 运行单个评测用例.
     *
     * @param mode 评测模式
     * @param queryBean 评测用例Bean
     * @param userAuthority 用户权限
     * @return 运行结果Bean
     */
    @Override
    public RunResultBean runQuery(String mode, BenchmarkQueryBean queryBean, UserAuthority userAuthority) {
        // A single query runs without registering a run, updating counts or saving a record. Its
        // session stays open, so the user can go on with the answer in it.
        return executeQuery(mode, queryBean, userAuthority, false);
    }

    /**
     * Metadata is refreshed from the current query definition, then the stored JSON string is
     * turned back into an object with its chart data restored.
     */
    private void enrichResultBean(RunResultBean bean) {
        // 补齐动态数据
        benchmarkSetRepo.getQueryById(bean.getQueryId()).ifPresent(q -> {
            fillResultWithMetadata(bean, q);
        });

        // 从结果文件回填图表数据
        if (bean.getActualResult() instanceof String && StringUtils.isNotEmpty((String) bean.getActualResult())) {
            try {
                // The shell saved by saveRunRecord is parsed, and each chart's data is reloaded
                // from the result file written at execution time.
                AIBenchmarkResultDTO benchmarkResult = HistoryObjectMapper.read((String) bean.getActualResult(), AIBenchmarkResultDTO.class);
                if (benchmarkResult != null && benchmarkResult.getResolvedCharts() != null) {
                    for (int i = 0; i < benchmarkResult.getResolvedCharts().size(); i++) {
                        AIBenchmarkResolvedChartDTO chartDTO = benchmarkResult.getResolvedCharts().get(i);
                        // The key matches persistAIChatResult: fileId "abc" and chart index 1 give
                        // "abc_1".
                        String biResultFileId = bean.getResultFileId() + "_" + i;
                        biResultPersistence.get(biResultFileId).ifPresent(chartDTO::setData);
                    }
                }
                // If reassembly throws, actualResult stays the JSON string and the error is only
                // logged.
                bean.setActualResult(benchmarkResult);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Failed to reassemble AIBenchmarkResultDTO", e);
            }
        }
    }

    /**
     * 执行时持久化 BI 数据.
     *
     * @param chatResult 源数据
     * @param fileId 文件ID
     * @return 转换后的 AIBenchmarkResultDTO
     */
    private AIBenchmarkResultDTO persistAIChatResult(AIChatResultDTO chatResult, String fileId) {
        if (chatResult == null) {
            return null;
        }
        // The DTO is converted first; files are then written per chart, and headers and rows are
        // parsed.
        AIBenchmarkResultDTO benchmarkResult = AIBenchmarkResultDTO.fromAIChatResultDTO(chatResult);

        if (benchmarkResult.getResolvedCharts() != null) {
            List<AIBenchmarkResolvedChartDTO> benchmarkCharts = benchmarkResult.getResolvedCharts();
            List<AIResolvedChartDTO> sourceCharts = chatResult.getResolvedCharts();
            for (int i = 0; i < benchmarkCharts.size(); i++) {
                AIBenchmarkResolvedChartDTO benchmarkChart = benchmarkCharts.get(i);
                Object data = benchmarkChart.getData();
                // Charts without data get no file, so enrichResultBean finds nothing for that
                // index and leaves its data unset.
                if (data != null) {
                    biResultPersistence.persist(JSONObject.from(data), fileId + "_" + i);
                }
                // 顺手解析数据
                if (i < sourceCharts.size()) {
                    // Source and benchmark charts are paired by index; a benchmark chart with no
                    // source at its index is left unparsed.
                    parseChartData(sourceCharts.get(i), benchmarkChart);
                }
            }
        }
        return benchmarkResult;
    }

    /**
     * 解析单个图表的数据.
     *
     * @param source    源图表
     * @param target    目标图表
     */
    private void parseChartData(AIResolvedChartDTO source, AIBenchmarkResolvedChartDTO target) {
        try {
            // Both origin data and a widget bean are needed; otherwise the parsed headers and rows
            // stay unset.
            if (source.getOriginData() != null && source.getWidgetBean() != null) {
                ChatResultData chatResultData = biResultParserResolver.parse(source.getOriginData(), source.getWidgetBean());
                parsedHeader(target, chatResultData);
                parseRowData(target, chatResultData);
                FineLoggerFactory.getLogger().info("Parsed chart data: " + target.getParsedHeaders().size() + " columns, " + target.getParsedRows().size() + " rows");
            }
        } catch (Exception e) {
            // A parse failure is only logged, so the chart's data file is still kept and the query
            // can still pass.
            FineLoggerFactory.getLogger().warn("Failed to parse chart data: " + e.getMessage());
        }
    }

    /** 提取表头. */
    private static void parsedHeader(AIBenchmarkResolvedChartDTO target, ChatResultData chatResultData) {
        if (chatResultData.getHeaders() != null) {
            // Header texts are kept in the same order as the columns built in parseRowData.
            target.setParsedHeaders(chatResultData.getHeaders().stream().map(HeaderCell::getText).collect(Collectors.toList()));
        }
    }

    /** 提取行数据（转置 colData）. */
    private static void parseRowData(AIBenchmarkResolvedChartDTO target, ChatResultData chatResultData) {
        // Items are column-major: each inner list holds one column's values.
        List<List<Object>> colData = chatResultData.getItems();
        if (CollectionUtils.isNotEmpty(colData) && colData.get(0) != null) {
            List<List<Object>> rows = new java.util.ArrayList<>();
            // The first column sets the row count; shorter columns are padded with null and longer
            // ones are cut. For columns [a,b,c] and [1,2], the rows are [a,1], [b,2], [c,null].
            int rowCount = colData.get(0).size();
            for (int r = 0; r < rowCount; r++) {
                List<Object> row = new java.util.ArrayList<>();
                for (List<Object> col : colData) {
                    row.add(r < col.size() ? col.get(r) : null);
                }
                rows.add(row);
            }
            target.setParsedRows(rows);
        }
    }

    /**
     * 创建 AIBenchmarkResultDTO 的瘦身副本，只保留“壳”信息.
     * 剪切掉海量的原始 BI 数据（data 字段），避免数据库过大.
     */
    private AIBenchmarkResultDTO createShell(AIBenchmarkResultDTO source) {
        if (source == null) {
            return null;
        }

        AIBenchmarkResultDTO shell = new AIBenchmarkResultDTO();
        // 1. 结论相关（轻量级）
        shell.setConclusion(source.getConclusion());
        shell.setQueryAnalysis(source.getQueryAnalysis());
        shell.setAttributionResult(source.getAttributionResult());

        // 2. 图表壳处理
        if (source.getResolvedCharts() != null) {
            // Only the fields copied in this mapping are saved; anything else on a chart is
            // dropped from the stored record.
            List<AIBenchmarkResolvedChartDTO> shellCharts = source.getResolvedCharts().stream().map(chart -> {
                AIBenchmarkResolvedChartDTO shellChart = new AIBenchmarkResolvedChartDTO();
                // 基本信息全保留
                shellChart.setSubjectId(chart.getSubjectId());
                shellChart.setTransferredQuestion(chart.getTransferredQuestion());
                shellChart.setModelId(chart.getModelId());
                shellChart.setIntention(chart.getIntention());
                shellChart.setChartType(chart.getChartType());
                shellChart.setStatus(chart.getStatus());
                shellChart.setChartDescription(chart.getChartDescription());
                shellChart.setResultAnalysis(chart.getResultAnalysis());
                shellChart.setConclusionContent(chart.getConclusionContent());

                // 关键配置信息（前端渲染需要）
                shellChart.setWidgetBean(chart.getWidgetBean());
                shellChart.setPredictable(chart.isPredictable());
                shellChart.setPredicted(chart.isPredicted());
                shellChart.setChartId(chart.getChartId());
                shellChart.setOutlierCheckResult(chart.getOutlierCheckResult());
                shellChart.setTableUpdateInfos(chart.getTableUpdateInfos());
                shellChart.setParsedQuery(chart.getParsedQuery());
                shellChart.setMetricUnitList(chart.getMetricUnitList());
                shellChart.setQuotedInfo(chart.getQuotedInfo());
                // 保留解析后的表头和行
                shellChart.setParsedHeaders(chart.getParsedHeaders());
                // Parsed headers and rows are kept, so the saved report still shows a table
                // without loading the result file.
                shellChart.setParsedRows(chart.getParsedRows());

                // 图表数据单独持久化到结果文件
                shellChart.setData(null);
                return shellChart;
            }).collect(Collectors.toList());
            shell.setResolvedCharts(shellCharts);
        }
        return shell;
    }

    /**
     * 填充结果的补充元数据.
     *
     * @param result  评测结果
     * @param query   评测用例
     */
    private void fillResultWithMetadata(RunResultBean result, BenchmarkQueryBean query) {
        // An admin authority is used, so a report can be enriched without the authority of the
        // user who ran it.
        String subjectId = query.getSubjectId();
        try {
            UserAuthority admin = UserAuthorityUtil.constructAdminAuthority();
            SessionDTO session = getSessionDTO(query, admin);
            String chatSessionId = session.getChatSessionId();
            fillResultWithSessionInfo(result, chatSessionId, subjectId);
            // fillResultWithSessionInfo catches its own errors, so the session is closed unless
            // opening it threw.
            sessionService.closeSession(chatSessionId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("Failed to fetch metadata for subjectId: " + subjectId + ", error: " + e.getMessage());
        }
    }

    /**
     * 通过会话填充结果的 subjectData 和 allFields.
     *
     * @param result  评测结果
     * @param chatSessionId 会话ID
     * @param subjectId 主题域ID
     */
    private void fillResultWithSessionInfo(RunResultBean result, String chatSessionId, String subjectId) {
        try {
            // When the session has no info for this subject, subjectData and allFields are left
            // untouched.
            ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
            ConversationSubjectSessionInfo subjectInfo = conversationSession.getConversationSubjectInfoBySubjectId(subjectId);
            if (subjectInfo != null) {
                result.setSubjectData(getSubjectSchemaBean(subjectInfo));
                result.setAllFields(subjectInfo.getPreLoadFieldConfig());
                FineLoggerFactory.getLogger().info("Extracted subjectData and allFields for subjectId: " + subjectId);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("Failed to extract subjectData/allFields: " + e.getMessage());
        }
    }

    @NotNull
    private static SubjectSchemaBean getSubjectSchemaBean(ConversationSubjectSessionInfo subjectInfo) {
        // The schema is cloned, so trimming it does not change the schema the session keeps.
        SubjectSchemaBean schemaBean = subjectInfo.getSchemaBean().clone();

        for (SubjectModelSchemaBean model : schemaBean.getModels()) {
            // Only the first table of each model is kept, and its fields are cloned with their
            // data set to null, so the stored schema carries no field values.
            TableSchemaBean tableSchemaBean = model.getTables().get(0).clone();
            List<TableFieldDataBean> fields = tableSchemaBean.getFields().stream()
                    .map(TableFieldDataBean::clone)
                    .peek(f -> f.getFieldData().setData(null))
                    .collect(Collectors.toList());
            // 只保留第一张表，并清空字段数据
            tableSchemaBean.setFields(fields);
            model.setTables(Collections.singletonList(tableSchemaBean));
        }
        return schemaBean;
    }

}

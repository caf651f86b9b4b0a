/*
 * Runs one benchmark question against a subject's conversation pipeline and packs the outcome into
 * a BenchmarkDebugResponseDTO for evaluation. debugQueryWithSSE drives the streaming chat service
 * through a BenchmarkSseCollector and blocks until it finishes. It then reads the stored history
 * round for its generated queryId back from the session. debugQuery instead calls ChatService.chat
 * synchronously and uses the returned AIChatResultDTO. Both paths open a session by subjectId and
 * take extras from the first resolved chart: headers and row-major rows via
 * BIResultParserResolver, the conclusion's query text, and an intention summary from
 * formatIntentionInfo. Exceptions in either public method are logged and returned as error
 * responses instead of being thrown.
 */
package com.solberix.plugin.conversation.service.benchmark;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.parse.resolver.BIResultParserResolver;
import com.solberix.plugin.ai.base.service.ChatStreamService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.data.bean.ChatResultData;
import com.solberix.plugin.conversation.data.bean.HeaderCell;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkDebugResponseDTO;
import com.solberix.plugin.conversation.dto.benchmark.BenchmarkExecuteRequestDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Benchmark 执行服务
 * 提供调试执行功能，复用现有的 ChatService
 */
public class BenchmarkExecuteService {

    /**
     * Used only by debugQuery, for the synchronous chat call.
     */
    private final ChatService chatService;
    /**
     * Used only by debugQueryWithSSE, which hands it a collector to receive the streamed events.
     */
    private final ChatStreamService chatStreamService;
    /**
     * Opens a session by subjectId in both paths; the SSE path also looks the session up again to
     * read its stored history round.
     */
    private final ConversationSessionService sessionService;
    /**
     * Turns a chart's origin data and widget bean into headers and per-column item lists, which
     * both paths flatten into table output.
     */
    private final BIResultParserResolver biResultParserResolver;
    
    /**
     * Given to the collector's constructor. 300000 ms is five minutes, the same span passed
     * literally to waitForCompletion below, so change the two together to keep them equal.
     */
    private static final long SSE_TIMEOUT = 300000L; // 5分钟

    /**
     * All four beans are resolved once here, so ConversationContext must already provide them when
     * an instance is created.
     */
    public BenchmarkExecuteService() {
        this.chatService = ConversationContext.getBean(ChatService.class);
        this.chatStreamService = ConversationContext.getBean(ChatStreamService.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
        this.biResultParserResolver = ConversationContext.getBean(BIResultParserResolver.class);
    }
    
    /**
     * 使用 SSE 方式执行查询调试
     * @param request 执行请求
     * @param userAuthority 用户权限
     * @return 调试响应
     */
    public BenchmarkDebugResponseDTO debugQueryWithSSE(BenchmarkExecuteRequestDTO request, UserAuthority userAuthority) {
        String query = request.getQuery();
        String subjectId = request.getSubjectId();
        FineLoggerFactory.getLogger().info("Debug query with SSE for subject: " + subjectId + ", query: " + query);
        
        // Timing starts before the session is opened, so executionTime covers session setup,
        // streaming and waiting, but not building the response.
        long startTime = System.currentTimeMillis();
        
        try {
            // 1. 使用 subjectId 开启会话
            SessionDTO session = sessionService.openSessionBySubjectId(subjectId, userAuthority);
            // This id ties the streaming request to the session whose history
            // buildResponseFromHistoryRound reads back.
            String chatSessionId = session.getChatSessionId();
            FineLoggerFactory.getLogger().info("Opened session for SSE: " + chatSessionId);

            // 2. 创建 SSE Collector
            BenchmarkSseCollector collector = new BenchmarkSseCollector(SSE_TIMEOUT);

            // 3. 创建请求 DTO
            ChatStreamRequestDTO streamRequest = new ChatStreamRequestDTO();
            streamRequest.setSessionId(chatSessionId);
            streamRequest.setQuery(query);
            streamRequest.setType(ChatRequestType.QUERY); // 查询类型
            
            // 4. 设置参数
            Map<String, Object> params = new HashMap<>();
            // This path does not read request.getChatMode(); the strategy is always the string
            // DEFAULT, whereas debugQuery passes a ResponseStrategy enum chosen from chatMode.
            params.put("responseStrategy", "DEFAULT");
            // The sentence is built from the query alone here; debugQuery also passes subjectId to
            // createSimpleSentence.
            params.put("sentence", QuerySentence.createSimpleSentence(request.getQuery()));
            streamRequest.setParams(params);

            // 5. 调用 SSE 接口
            String queryId = UUID.randomUUID().toString();
            // The locally generated queryId is later the only key used to find this round in the
            // session history, so the same value must reach both this call and
            // buildResponseFromHistoryRound.
            chatStreamService.chat(streamRequest, queryId, userAuthority, collector);
            
            // 6. 等待完成
            collector.waitForCompletion(5, TimeUnit.MINUTES);
            
            // Elapsed time is taken once the wait returns; whether the stream succeeded is only
            // checked afterwards, through collector.isSuccess() in buildResponseFromHistoryRound.
            long executionTime = System.currentTimeMillis() - startTime;
            FineLoggerFactory.getLogger().info("SSE debug query completed in " + executionTime + "ms");
            
            return buildResponseFromHistoryRound(chatSessionId, queryId, executionTime, subjectId, collector);

        } catch (Exception e) {
            // Exceptions from opening the session, starting the stream or waiting all end here;
            // the elapsed time goes to the log, but the error DTO carries only the message.
            long executionTime = System.currentTimeMillis() - startTime;
            FineLoggerFactory.getLogger().error("SSE debug query failed after " + executionTime + "ms: " + e.getMessage(), e);
            return BenchmarkDebugResponseDTO.error("SSE 执行失败: " + e.getMessage());
        }
    }
    
    /**
     * 从 HistoryRound 构建响应
     */
    private BenchmarkDebugResponseDTO buildResponseFromHistoryRound(String chatSessionId, String queryId, 
            long executionTime, String subjectId, BenchmarkSseCollector collector) {
        
        // Id, timing, subject and mode are set before any check, so every response this method
        // returns carries them, failures included.
        BenchmarkDebugResponseDTO response = new BenchmarkDebugResponseDTO();
        response.setQueryId(queryId);
        response.setExecutionTime(executionTime);
        response.setSubjectId(subjectId);
        response.setExecutionMode("SSE");
        
        // A failed stream returns at once with the collector's message, and the session history is
        // not read at all.
        if (!collector.isSuccess()) {
            response.setSuccess(false);
            response.setError(collector.getErrorMessage());
            return response;
        }
        
        try {
            // 直接从会话中获取 HistoryRound
            ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
            // Looks up the round by the queryId from debugQueryWithSSE; an empty Optional becomes
            // a failure response in the else branch.
            Optional<ConversationHistoryRound> historyRoundOpt = conversationSession.getHistoryRoundByQueryId(queryId);
            
            if (historyRoundOpt.isPresent()) {
                ConversationHistoryRound historyRound = historyRoundOpt.get();
                response.setSuccess(true);
                
                // 转换为 AIChatResultDTO
                AIChatResultDTO chatResult = new AIChatResultDTO();
                
                // 转换 ConversationResolvedChart 到 AIResolvedChartDTO
                List<AIResolvedChartDTO> resolvedChartDTOs = historyRound.getResolvedCharts().stream()
                    .map(historyChart -> {
                        // Copies the stored chart field by field into the DTO type that debugQuery
                        // gets straight from ChatService, so the table parsing below handles the
                        // same type in both paths.
                        AIResolvedChartDTO dto = new AIResolvedChartDTO();
                        dto.setSubjectId(historyChart.getSubjectId());
                        dto.setModelId(historyChart.getModelId());
                        dto.setChartId(historyChart.getChartId());
                        dto.setWidgetBean(historyChart.getWidgetBean());
                        dto.setIntention(historyChart.getIntention());
                        // The stored intentionStatus is copied into the DTO's status field.
                        dto.setStatus(historyChart.getIntentionStatus());
                        dto.setChartType(historyChart.getChartType());
                        dto.setChartDescription(historyChart.getChartDescription());
                        dto.setConclusionContent(historyChart.getConclusionContent());
                        dto.setPredictable(historyChart.isPredictable());
                        dto.setPredicted(historyChart.isPredicted());
                        dto.setOutlierCheckResult(historyChart.getOutlierCheckResult());
                        // The stored query is copied into parsedQuery.
                        dto.setParsedQuery(historyChart.getQuery());
                        dto.setMetricUnitList(historyChart.getMetricUnitList());
                        dto.setTransferredQuestion(historyChart.getTransferredQuestion());
                        
                        // 从 SoftReference 中获取 BIResult（如果有）
                        if (historyChart.getBiResultSoftReference() != null 
                                && historyChart.getBiResultSoftReference().get() != null) {
                            // The BIResult is held only through a SoftReference, which the garbage
                            // collector may clear under memory pressure; in that case the DTO is
                            // left without a BIResult.
                            dto.setBIResult(historyChart.getBiResultSoftReference().get());
                        }
                        
                        return dto;
                    })
                    .collect(Collectors.toList());
                
                // The chart list is attached even when empty; conclusion, query analysis and
                // attribution come from the round as they are.
                chatResult.setResolvedCharts(resolvedChartDTOs);
                chatResult.setConclusion(historyRound.getConclusion());
                chatResult.setQueryAnalysis(historyRound.getQueryAnalysis());
                chatResult.setAttributionResult(historyRound.getAttributionResult());
                
                response.setChatResult(chatResult);
                
                // 使用与非 SSE 相同的逻辑解析表格数据
                List<String> parsedHeaders = new ArrayList<>();
                List<List<Object>> parsedRows = new ArrayList<>();
                
                try {
                    // Only the first resolved chart feeds the table output; with no charts, the
                    // headers and rows stay empty lists.
                    if (!resolvedChartDTOs.isEmpty()) {
                        AIResolvedChartDTO chart = resolvedChartDTOs.get(0);
                        // A chart that lacks data or a widget bean is skipped, so the headers and
                        // rows stay empty.
                        if (chart.getData() != null && chart.getWidgetBean() != null) {
                            // 使用 BIResultParserResolver 解析数据
                            ChatResultData chatResultData = this.biResultParserResolver.parse(chart.getOriginData(),
                                    chart.getWidgetBean());
                            
                            // 提取表头
                            if (chatResultData.getHeaders() != null) {
                                parsedHeaders = chatResultData.getHeaders().stream()
                                    .map(HeaderCell::getText)
                                    .collect(Collectors.toList());
                            }
                            
                            // 提取数据行（ChatResultData 的 items 是按列存储的，需要转置）
                            List<List<Object>> colData = chatResultData.getItems();
                            // items holds one list per column, and the row count comes from the
                            // first column. For columns [[a,b,c],[x,y]], rowCount is 3 and the
                            // rows are [a,x], [b,y], [c,null]. Shorter columns are padded with
                            // null, and values past the first column's length in longer columns
                            // are dropped.
                            if (colData != null && !colData.isEmpty() && colData.get(0) != null) {
                                int rowCount = colData.get(0).size();
                                for (int i = 0; i < rowCount; i++) {
                                    List<Object> row = new ArrayList<>();
                                    for (List<Object> col : colData) {
                                        row.add(i < col.size() ? col.get(i) : null);
                                    }
                                    parsedRows.add(row);
                                }
                            }
                            FineLoggerFactory.getLogger().info("Parsed table data: " + parsedHeaders.size() + " columns, " + parsedRows.size() + " rows");
                        }
                    }
                } catch (Exception e) {
                    // A parsing failure only logs a warning: the response stays successful, and
                    // any headers and rows built before the failure are kept.
                    FineLoggerFactory.getLogger().warn("Failed to parse result data, will return without parsedData: " + e.getMessage());
                }
                
                // On the found-round path these are always set, possibly as empty lists.
                response.setParsedHeaders(parsedHeaders);
                response.setParsedRows(parsedRows);
                
                // 提取分析类 query 用于评测
                if (historyRound.getConclusion() != null && historyRound.getConclusion().getContent() != null) {
                    // The conclusion content's query is copied only when both conclusion and
                    // content exist; otherwise conclusionQuery is left unset.
                    String conclusionQuery = historyRound.getConclusion().getContent().getQuery();
                    response.setConclusionQuery(conclusionQuery);
                    FineLoggerFactory.getLogger().info("Extracted conclusion query: " + conclusionQuery);
                }
                
                // 提取意图信息用于评测
                if (!historyRound.getResolvedCharts().isEmpty()) {
                    // The intention is read from the stored chart rather than from the DTO list;
                    // both refer to the first chart.
                    ConversationResolvedChart chart = historyRound.getResolvedCharts().get(0);
                    if (chart.getIntention() != null) {
                        // JSONObject.from converts the stored intention into a fastjson2
                        // JSONObject so formatIntentionInfo can read its keys; the result may be
                        // null when none of the listed keys has a value.
                        String intentionInfo = formatIntentionInfo(JSONObject.from(chart.getIntention()));
                        response.setIntentionInfo(intentionInfo);
                        FineLoggerFactory.getLogger().info("Extracted intention info: " + intentionInfo);
                    }
                }
                
                FineLoggerFactory.getLogger().info("Successfully retrieved result from HistoryRound for queryId: " + queryId);
            } else {
                response.setSuccess(false);
                response.setError("未找到 queryId 对应的 HistoryRound: " + queryId);
                FineLoggerFactory.getLogger().warn("HistoryRound not found for queryId: " + queryId);
            }
        } catch (Exception e) {
            // Exceptions while reading the session history or converting charts become a failure
            // response with the message, not a thrown error.
            FineLoggerFactory.getLogger().error("Failed to get result from HistoryRound: " + e.getMessage(), e);
            response.setSuccess(false);
            response.setError("获取 HistoryRound 结果失败: " + e.getMessage());
        }
        
        // A single exit covers success, a missing round, and a caught exception; the early return
        // for a failed stream is the only other exit.
        return response;
    }

    /**
     * 执行单条查询调试
     * @param request 执行请求
     * @param userAuthority 用户权限
     * @return 调试响应
     */
    public BenchmarkDebugResponseDTO debugQuery(BenchmarkExecuteRequestDTO request, UserAuthority userAuthority) {
        String query = request.getQuery();
        String subjectId = request.getSubjectId();
        String chatMode = request.getChatMode();
        // chatMode "FAST" selects ResponseStrategy.GRAMMAR; any other mode selects
        // ResponseStrategy.LLM.
        ResponseStrategy responseStrategy = StringUtils.equals(chatMode, "FAST")
                ? ResponseStrategy.GRAMMAR
                : ResponseStrategy.LLM;
        
        FineLoggerFactory.getLogger().info("Debug query for subject: " + subjectId + ", query: " + query + ", mode: " + chatMode);
        
        long startTime = System.currentTimeMillis();
        
        try {
            // 1. 使用 subjectId 开启会话（复用现有逻辑，同 SSE 模式）
            SessionDTO session = sessionService.openSessionBySubjectId(subjectId, userAuthority);
            // A session is opened on every call, the same way as in the SSE path.
            String chatSessionId = session.getChatSessionId();
            
            FineLoggerFactory.getLogger().info("Opened session: " + chatSessionId);

            // 2. 创建查询句子
            QuerySentence sentence = QuerySentence.createSimpleSentence(query, subjectId);
            
            // 3. 生成 queryId
            String queryId = UUID.randomUUID().toString();
            
            // 4. 调用 ChatService.chat()
            AIChatResultDTO result = chatService.chat(
                    "DataQuery",            // workFlowGoal
                    queryId,                // queryId
                    sentence,               // QuerySentence
                    chatSessionId,          // chatSessionId
                    userAuthority,          // UserAuthority
                    true,
                    responseStrategy,
                    null,
                    false
            );

            // Unlike the SSE path, timing stops as soon as chat returns, so the parsing and
            // extraction below are not counted.
            long executionTime = System.currentTimeMillis() - startTime;
            FineLoggerFactory.getLogger().info("Debug query completed in " + executionTime + "ms");
            
            // 5. 从 resolvedCharts 中提取表头和行数据
            List<String> parsedHeaders = new ArrayList<>();
            List<List<Object>> parsedRows = new ArrayList<>();
            
            try {
                // Same first-chart table extraction as in buildResponseFromHistoryRound, with an
                // added null check on the result and on its chart list.
                if (result != null && result.getResolvedCharts() != null && !result.getResolvedCharts().isEmpty()) {
                    AIResolvedChartDTO chart = result.getResolvedCharts().get(0);
                    // A chart without data or a widget bean is skipped, and empty headers and rows
                    // are returned.
                    if (chart.getData() != null && chart.getWidgetBean() != null) {
                        
                        // 使用 BIResultParserResolver 解析数据
                        ChatResultData chatResultData = this.biResultParserResolver.parse(chart.getOriginData(),
                                chart.getWidgetBean());
                        
                        // 提取表头
                        if (chatResultData.getHeaders() != null) {
                            parsedHeaders = chatResultData.getHeaders().stream()
                                .map(HeaderCell::getText)
                                .collect(Collectors.toList());
                        }
                        
                        // 提取数据行（ChatResultData 的 items 是按列存储的，需要转置）
                        List<List<Object>> colData = chatResultData.getItems();
                        // Same column-to-row transpose as the SSE path: the row count comes from
                        // the first column, and shorter columns are padded with null.
                        if (colData != null && !colData.isEmpty() && colData.get(0) != null) {
                            int rowCount = colData.get(0).size();
                            for (int i = 0; i < rowCount; i++) {
                                List<Object> row = new ArrayList<>();
                                for (List<Object> col : colData) {
                                    row.add(i < col.size() ? col.get(i) : null);
                                }
                                parsedRows.add(row);
                            }
                        }
                        FineLoggerFactory.getLogger().info("Parsed table data: " + parsedHeaders.size() + " columns, " + parsedRows.size() + " rows");
                    }
                }
            } catch (Exception e) {
                // Parsing errors are only logged, so a successful chat still yields a success
                // response, with whatever table data was built before the failure.
                FineLoggerFactory.getLogger().warn("Failed to parse result data, will return without parsedData: " + e.getMessage());
            }
            
            // 提取分析类结论 query
            String conclusionQuery = null;
            // conclusionQuery stays null unless result, conclusion and content are all present.
            if (result != null && result.getConclusion() != null && result.getConclusion().getContent() != null) {
                conclusionQuery = result.getConclusion().getContent().getQuery();
                FineLoggerFactory.getLogger().info("Extracted conclusion query: " + conclusionQuery);
            }
            
            // 提取意图信息（用于评测日期、维度过滤等字段）
            String intentionInfo = null;
            if (result != null && result.getResolvedCharts() != null && !result.getResolvedCharts().isEmpty()) {
                AIResolvedChartDTO chart = result.getResolvedCharts().get(0);
                if (chart.getIntention() != null) {
                    // The intention is passed to formatIntentionInfo directly, with no
                    // JSONObject.from conversion as in the SSE path.
                    intentionInfo = formatIntentionInfo(chart.getIntention());
                    FineLoggerFactory.getLogger().info("Extracted intention info: " + intentionInfo);
                }
            }
            
            // 6. 返回结果
            return BenchmarkDebugResponseDTO.success(queryId, result, executionTime, parsedHeaders, parsedRows, conclusionQuery, intentionInfo);

        } catch (Exception e) {
            // Exceptions from session opening, chat, or the conclusion and intention extraction
            // end here; table parsing errors were already caught above.
            long executionTime = System.currentTimeMillis() - startTime;
            FineLoggerFactory.getLogger().error("Debug query failed after " + executionTime + "ms: " + e.getMessage(), e);
            return BenchmarkDebugResponseDTO.error("执行失败: " + e.getMessage());
        }
    }
    
    /**
     * 格式化意图信息，提取用于评测的关键字段
     * @param intention 意图 JSON 对象
     * @return 格式化后的意图信息字符串
     */
    private String formatIntentionInfo(JSONObject intention) {
        // The output covers only five intention keys, always in the order date_range,
        // dimension_filter, calculation_filter, metrics, dimensions, with one "label: value" line
        // each, whatever order the JSON holds them in.
        StringBuilder sb = new StringBuilder();

        try {
            // 时间范围
            if (intention.containsKey("date_range") && intention.get("date_range") != null) {
                // A key whose value is null is skipped like a missing key. For example,
                // {"metrics":[m],"dimensions":[d],"other":1} yields two lines, 指标 then 维度, and
                // "other" is ignored.
                sb.append("时间范围: ").append(intention.get("date_range")).append("\n");
            }

            // 维度过滤
            if (intention.containsKey("dimension_filter") && intention.get("dimension_filter") != null) {
                sb.append("维度过滤: ").append(intention.get("dimension_filter")).append("\n");
            }

            // 计算过滤
            if (intention.containsKey("calculation_filter") && intention.get("calculation_filter") != null) {
                sb.append("计算过滤: ").append(intention.get("calculation_filter")).append("\n");
            }

            // 指标
            if (intention.containsKey("metrics") && intention.get("metrics") != null) {
                sb.append("指标: ").append(intention.get("metrics")).append("\n");
            }

            // 维度
            if (intention.containsKey("dimensions") && intention.get("dimensions") != null) {
                sb.append("维度: ").append(intention.get("dimensions")).append("\n");
            }
        } catch (Exception e) {
            // On any exception the partly built text is discarded and the string form of the whole
            // intention object is returned instead.
            FineLoggerFactory.getLogger().warn("Failed to format intention info: " + e.getMessage());
            // 如果解析失败，返回原始 JSON 字符串
            return intention.toString();
        }

        // Returns null rather than an empty string when none of the five keys has a value, so the
        // response's intentionInfo is null in that case.
        return sb.length() > 0 ? sb.toString() : null;
    }
}

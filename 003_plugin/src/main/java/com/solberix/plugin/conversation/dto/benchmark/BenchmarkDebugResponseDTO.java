/*
 * Carries the outcome of a benchmark debug run, built mainly through the static factories. The
 * shorter success overloads chain to the seven-argument one, which marks the response successful
 * and sets the mode to SYNC. The error factory marks it failed and leaves the mode null. Fields
 * the factories do not touch, such as SSE progress, thinking content and phase durations, stay
 * null until callers set them.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.service.benchmark.BenchmarkSseResult;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 标杆调试响应DTO
 *
 */
@Data
public class BenchmarkDebugResponseDTO {

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 查询ID
     */
    private String queryId;

    /**
     * AI Chat返回结果
     */
    private AIChatResultDTO result;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * 错误信息
     */
    private String error;

    /**
     * 执行耗时
     */
    private long executionTime;

    /**
     * 解析后的表头
     */
    private List<String> parsedHeaders;

    /**
     * 解析后的数据行
     */
    private List<List<Object>> parsedRows;

    /**
     * 解析后的结论查询
     */
    private String conclusionQuery;

    /**
     * 意图信息
     */
    private String intentionInfo;

    /**
     * 主题ID
     */
    private String subjectId;

    /**
     * SSE进度事件列表
     */
    private List<SseProgressDTO> sseProgress;

    /**
     * AI思考过程内容
     */
    private String thinkingContent;

    /**
     * 各阶段耗时统计
     */
    private Map<String, Long> phaseDurations;

    /**
     * 执行模式
     */
    private String executionMode;

    /**
     * SSE执行结果
     */
    private transient BenchmarkSseResult sseResult;

    /**
     * ChatResult
     */
    private Object chatResult;

    /**
     * 设置错误信息
     * 同时设置 error 和 errorMessage 字段
     */
    public void setError(String error) {
        // Replaces the Lombok setter for error, so setting error always copies the same text into
        // errorMessage; setErrorMessage alone does not touch error.
        this.error = error;
        this.errorMessage = error;
    }

    /**
     * 创建成功响应
     */
    public static BenchmarkDebugResponseDTO success(String queryId, AIChatResultDTO result, long executionTime) {
        // Passes null for parsed headers, rows, conclusion query and intention info.
        return success(queryId, result, executionTime, null, null, null, null);
    }

    /**
     * 创建成功响应（带解析后的headers/rows）
     */
    public static BenchmarkDebugResponseDTO success(String queryId, AIChatResultDTO result, long executionTime,
                                                     List<String> parsedHeaders, List<List<Object>> parsedRows) {
        // Keeps the parsed table but passes null for conclusion query and intention info.
        return success(queryId, result, executionTime, parsedHeaders, parsedRows, null, null);
    }

    /**
     * 创建成功响应（带解析后的headers/rows/conclusionQuery/intentionInfo）
     */
    public static BenchmarkDebugResponseDTO success(String queryId, AIChatResultDTO result, long executionTime,
                                                     List<String> parsedHeaders, List<List<Object>> parsedRows,
                                                     String conclusionQuery, String intentionInfo) {
        // Any passed value may be null; each is stored as given, without checks.
        BenchmarkDebugResponseDTO response = new BenchmarkDebugResponseDTO();
        response.setSuccess(true);
        response.setQueryId(queryId);
        response.setResult(result);
        response.setExecutionTime(executionTime);
        response.setParsedHeaders(parsedHeaders);
        response.setParsedRows(parsedRows);
        response.setConclusionQuery(conclusionQuery);
        response.setIntentionInfo(intentionInfo);
        // Every success factory ends here, so success responses always report SYNC mode.
        response.setExecutionMode("SYNC");
        return response;
    }

    /**
     * 创建错误响应
     */
    public static BenchmarkDebugResponseDTO error(String errorMessage) {
        // Produces success false with executionTime left at 0 and executionMode null.
        BenchmarkDebugResponseDTO response = new BenchmarkDebugResponseDTO();
        response.setSuccess(false);
        response.setErrorMessage(errorMessage);
        // setError also writes errorMessage, so both fields end up holding the same text.
        response.setError(errorMessage);
        return response;
    }
}

/*
 * Lombok-generated bean with a builder, holding the outcome of one benchmark debug query:
 * identifiers, timing, the resolved subject and intentions, slimmed tables, conclusion text, or an
 * error message.
 */
package com.solberix.plugin.dora.agent.service.benchmark;

import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import lombok.Builder;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
@Builder
public class DoraBenchmarkDebugResult {

    private boolean success;

    private String sessionId;

    private String queryId;

    /**
     * Elapsed milliseconds, as measured by the callers shown here with System.currentTimeMillis.
     */
    private long executionTime;

    private String subjectId;

    private String subjectName;

    private String intentionType;

    private String completedQuery;

    private List<AIIntentionBean> intentions;

    /** DataQueryResultData.tables 的简化版（每个表含 headers / rows / rowCount） */
    private List<Map<String, Object>> tables;

    private String conclusion;

    private String errorMessage;

    /**
     * Builds a failure carrying only the flag and message. Every other field keeps its default of
     * null or 0.
     */
    public static DoraBenchmarkDebugResult error(String errorMessage) {
        return DoraBenchmarkDebugResult.builder()
                .success(false)
                .errorMessage(errorMessage)
                .build();
    }
}

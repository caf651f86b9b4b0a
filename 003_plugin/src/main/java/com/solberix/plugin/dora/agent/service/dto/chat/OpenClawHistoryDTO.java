/*
 * Holds a thread's history as turns; each turn pairs a query with its answer and a list of step
 * summaries.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * OpenClaw 会话历史：按轮次（一问一答）组织，每轮附带步骤摘要。
 */
@Data
public class OpenClawHistoryDTO {
    private String threadId;
    /**
     * Starts as an empty list, so a history with no turns reads as empty rather than null unless a
     * setter replaces it.
     */
    private List<HistoryTurnDTO> turns = new ArrayList<>();

    @Data
    public static class HistoryTurnDTO {
        private String queryId;
        private String query;
        private String answer;
        /** PROCESSING 或 SUCCESS */
        private String status;
        private List<HistoryMessageDTO> messageSummaries = new ArrayList<>();
    }

    @Data
    public static class HistoryMessageDTO {
        /** STEP 或 RESULT */
        private String type;
        private String status;
        private String name;
        private String content;
    }
}

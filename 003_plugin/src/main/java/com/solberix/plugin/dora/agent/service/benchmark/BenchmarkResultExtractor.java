/*
 * Turns what a finished benchmark agent run left behind into a DoraBenchmarkDebugResult.
 * buildResult reads the first data-query skill result in the agent context and the last assistant
 * message in the session. buildHarnessResult instead fetches the bridge thread history for the
 * session and takes the latest "ai" message of its checkpoint as the conclusion. Both builders
 * start from success true plus query id, session id and execution time, and leave any field they
 * cannot find as null rather than failing. slimTables reduces each raw table to headers, rows and
 * a row count.
 */
package com.solberix.plugin.dora.agent.service.benchmark;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.dora.agent.core.session.AgentMessage;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.FineAgentContext;
import com.solberix.plugin.dora.agent.core.session.SkillResult;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadCheckPoint;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.skill.dataquery.DataQueryResultData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and cannot be instantiated.
 */
public final class BenchmarkResultExtractor {

    private BenchmarkResultExtractor() {
    }

    /**
     * Subject, intentions, tables and completed query come from the first DataQueryResultData
     * found. The conclusion comes separately from the session messages, so it is set even when no
     * data-query result exists.
     */
    public static DoraBenchmarkDebugResult buildResult(FineAgentContext agentContext, AgentSession session,
                                                       String queryId, long executionTime) {
        DoraBenchmarkDebugResult.DoraBenchmarkDebugResultBuilder builder = DoraBenchmarkDebugResult.builder()
                .queryId(queryId)
                .sessionId(session.getSessionId())
                .executionTime(executionTime)
                .success(true);

        DataQueryResultData resultData = findDataQueryResultData(agentContext);
        if (resultData != null) {
            builder.subjectId(resultData.getSubjectId());
            builder.subjectName(resultData.getSubjectName());
            builder.intentions(resultData.getIntentions());
            // Raw tables are reduced to headers, rows and rowCount, so the result never carries
            // the full table objects.
            builder.tables(slimTables(resultData.getTables()));
            // A result without a current sentence leaves completedQuery null.
            if (resultData.getCurSentence() != null) {
                builder.completedQuery(resultData.getCurSentence().getQuery());
            }
        }

        builder.conclusion(extractConclusion(session));

        return builder.build();
    }

    /**
     * completedQuery is the query text exactly as the caller passed it in. Only the conclusion
     * depends on the bridge, and each missing link returns the base result with conclusion left
     * null.
     */
    public static DoraBenchmarkDebugResult buildHarnessResult(AgentCoreBridgeConnector connector,
                                                              AgentSession session,
                                                              String queryId,
                                                              String originalQuery,
                                                              long executionTime) {
        DoraBenchmarkDebugResult.DoraBenchmarkDebugResultBuilder builder = DoraBenchmarkDebugResult.builder()
                .queryId(queryId)
                .sessionId(session.getSessionId())
                .executionTime(executionTime)
                .success(true)
                .completedQuery(originalQuery);

        if (connector == null || session == null) {
            return builder.build();
        }

        // The history, its checkpoint and the checkpoint values may each be absent. Any gap ends
        // the method early.
        AgentCoreBridgeThreadHistory history = connector.getThreadHistory(session.getSessionId());
        AgentCoreBridgeThreadCheckPoint checkpoint = history == null ? null : history.getCheckpoint();
        if (checkpoint == null) {
            return builder.build();
        }
        if (checkpoint.getValues() == null) {
            return builder.build();
        }

        builder.conclusion(extractHarnessConclusion(checkpoint.getValues().getMessages()));

        return builder.build();
    }

    /**
     * Returns the data of the first skill result, in list order, whose data is a
     * DataQueryResultData. Later matches are ignored, and null is returned when the list is null
     * or nothing matches.
     */
    private static DataQueryResultData findDataQueryResultData(FineAgentContext agentContext) {
        List<SkillResult> skillResults = agentContext.getSkillResults();
        if (skillResults == null) {
            return null;
        }
        for (SkillResult skillResult : skillResults) {
            if (skillResult.getData() instanceof DataQueryResultData) {
                return (DataQueryResultData) skillResult.getData();
            }
        }
        return null;
    }

    private static String extractConclusion(AgentSession session) {
        List<AgentMessage> messages = session.getMessages();
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        // Walks backwards so the latest assistant reply wins. For example, with roles [user,
        // assistant A, user, assistant B] the result is B.
        for (int i = messages.size() - 1; i >= 0; i--) {
            AgentMessage msg = messages.get(i);
            if ("assistant".equals(msg.getRole())) {
                return msg.getContent();
            }
        }

        return null;
    }

    /**
     * Searches from the end for the newest message of type "ai". Null entries and ai messages with
     * null content are skipped, so an earlier ai message can still be returned. Non-string content
     * is serialised with fastjson2; for example, a list of content blocks becomes its JSON text.
     */
    private static String extractHarnessConclusion(List<AgentCoreBridgeThreadCheckPoint.Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        for (int i = messages.size() - 1; i >= 0; i--) {
            AgentCoreBridgeThreadCheckPoint.Message message = messages.get(i);
            if (message == null || !"ai".equals(message.getType())) {
                continue;
            }
            Object content = message.getContent();
            if (content instanceof String) {
                return (String) content;
            }
            if (content != null) {
                return JSON.toJSONString(content);
            }
        }

        return null;
    }

    /**
     * 每个表只保留这些字段：{ "headers": [...], "rows": [[...]], "rowCount": N }
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> slimTables(List<Map<String, Object>> tables) {
        // Returns a new empty list rather than null, so the result's tables field is never null
        // when this method is used.
        if (tables == null || tables.isEmpty()) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> tableItem : tables) {
            // One map is added per input item even without a "table" map, so the output lines up
            // with the input by position. The insertion-ordered map keeps the keys as headers,
            // rows, rowCount.
            Map<String, Object> slim = new java.util.LinkedHashMap<>();
            Object tableObj = tableItem.get("table");
            if (tableObj instanceof Map) {
                Map<String, Object> table = (Map<String, Object>) tableObj;
                slim.put("headers", table.get("headers"));
                slim.put("rows", table.get("rows"));
                Object rows = table.get("rows");
                // rowCount is 0 when rows is not a List. For example, rows [[1,2],[3,4]] gives
                // rowCount 2.
                slim.put("rowCount", rows instanceof List ? ((List<?>) rows).size() : 0);
            }
            result.add(slim);
        }
        return result;
    }
}

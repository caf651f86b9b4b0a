/*
 * Static helpers that turn a finished agent run into a DoraBenchmarkDebugResult along two separate
 * paths. buildResult takes subject, intentions, tables and completed query from the first
 * DataQueryResultData among the context's skill results, and takes the conclusion from the
 * session's last assistant message. buildHarnessResult fetches thread history through the bridge
 * connector, then reads the last "ai" message and the trimmed artifacts from its checkpoint. No
 * state is shared between calls.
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
 * Benchmark 结构化结果抽取器
 * <p>
 * 从 ChatAgent 执行结果中提取结构化字段（意图、表格、结论等），
 * 用于 benchmark 评测和 debug 接口返回。
 */
public final class BenchmarkResultExtractor {

  /**
   * Private constructor keeps the class from being instantiated, so only the static entry points
   * are used.
   */
  private BenchmarkResultExtractor() {
  }

  /**
   * 从 FineAgentContext 和 AgentSession 中提取 Benchmark 结构化结果
   *
   * @param agentContext ChatAgent 执行后的上下文（包含 skillResults）
   * @param session      会话（包含消息历史，用于提取结论）
   * @param queryId      查询 ID
   * @param executionTime 执行耗时（ms），调用方测量
   * @return 结构化结果
   */
  public static DoraBenchmarkDebugResult buildResult(FineAgentContext agentContext,
                                                      AgentSession session,
                                                      String queryId,
                                                      long executionTime) {
    // Success is set true whether or not any structured data is found later; only the error
    // factory on the result class produces false.
    DoraBenchmarkDebugResult.DoraBenchmarkDebugResultBuilder builder = DoraBenchmarkDebugResult.builder()
      .queryId(queryId)
      .sessionId(session.getSessionId())
      .executionTime(executionTime)
      .success(true);

    // 从 skillResults 提取 DataQueryResultData 的结构化字段
    DataQueryResultData resultData = findDataQueryResultData(agentContext);
    // With no data-query result, subject, intentions, tables and completedQuery stay null, because
    // the Lombok builder leaves unset fields null.
    if (resultData != null) {
      builder.subjectId(resultData.getSubjectId());
      builder.subjectName(resultData.getSubjectName());
      builder.intentions(resultData.getIntentions());
      builder.tables(slimTables(resultData.getTables()));
      // curSentence may be absent, in which case completedQuery is left null.
      if (resultData.getCurSentence() != null) {
        builder.completedQuery(resultData.getCurSentence().getQuery());
      }
    }

    // 从 session 消息历史提取 AI 结论（最后一条 assistant 消息）
    builder.conclusion(extractConclusion(session));

    return builder.build();
  }

  /**
   * 从 harness thread history 中提取 Benchmark 结构化结果。
   *
   * @param connector harness bridge 连接器
   * @param session 当前 api 层会话
   * @param queryId 查询 ID
   * @param originalQuery 用户原始 query
   * @param executionTime 执行耗时（ms）
   * @return 结构化结果
   */
  public static DoraBenchmarkDebugResult buildHarnessResult(AgentCoreBridgeConnector connector,
                                                            AgentSession session,
                                                            String queryId,
                                                            String originalQuery,
                                                            long executionTime) {
    // Unlike buildResult, this path tolerates a null session, and completedQuery comes from the
    // caller's original query rather than from history.
    DoraBenchmarkDebugResult.DoraBenchmarkDebugResultBuilder builder = DoraBenchmarkDebugResult.builder()
      .queryId(queryId)
      .sessionId(session == null ? null : session.getSessionId())
      .executionTime(executionTime)
      .success(true)
      .completedQuery(originalQuery);

    // Without a connector or session, the result carries only ids, execution time and the original
    // query.
    if (connector == null || session == null) {
      return builder.build();
    }

    // The api-layer session id is used directly as the thread id for the history lookup.
    AgentCoreBridgeThreadHistory history = connector.getThreadHistory(session.getSessionId());
    AgentCoreBridgeThreadCheckPoint checkpoint = history == null ? null : history.getCheckpoint();
    if (checkpoint == null) {
      return builder.build();
    }

    // Missing checkpoint values leave both conclusion and artifacts null; past this point
    // artifacts is always a list, possibly empty.
    if (checkpoint.getValues() == null) {
      return builder.build();
    }

    builder.conclusion(extractHarnessConclusion(checkpoint.getValues().getMessages()));
    builder.artifacts(extractArtifacts(checkpoint));

    return builder.build();
  }

  private static List<String> extractArtifacts(AgentCoreBridgeThreadCheckPoint checkpoint) {
    if (checkpoint == null || checkpoint.getValues() == null || checkpoint.getValues().getArtifacts() == null) {
      return new ArrayList<>();
    }
    List<String> artifacts = new ArrayList<>();
    for (String artifact : checkpoint.getValues().getArtifacts()) {
      // Blank entries are dropped and the rest trimmed, keeping their order, so [" a.csv ", "  ",
      // null] becomes ["a.csv"].
      if (artifact == null || artifact.trim().isEmpty()) {
        continue;
      }
      artifacts.add(artifact.trim());
    }
    return artifacts;
  }

  /**
   * 从 skillResults 中找到第一个 DataQueryResultData
   */
  private static DataQueryResultData findDataQueryResultData(FineAgentContext agentContext) {
    List<SkillResult> skillResults = agentContext.getSkillResults();
    // Only the first matching skill result is used, and later DataQueryResultData entries are
    // ignored.
    if (skillResults == null) {
      return null;
    }
    for (SkillResult skillResult : skillResults) {
      // instanceof is false for null data, so such skill results are skipped.
      if (skillResult.getData() instanceof DataQueryResultData) {
        return (DataQueryResultData) skillResult.getData();
      }
    }
    return null;
  }

  /**
   * 从 session 消息历史中提取 AI 的最终结论（最后一条 assistant 消息）
   */
  private static String extractConclusion(AgentSession session) {
    List<AgentMessage> messages = session.getMessages();
    if (messages == null || messages.isEmpty()) {
      return null;
    }
    // 从后往前找最后一条 assistant 消息
    for (int i = messages.size() - 1; i >= 0; i--) {
      AgentMessage msg = messages.get(i);
      // Role must equal "assistant" exactly, and that message's content is returned even if it is
      // null.
      if ("assistant".equals(msg.getRole())) {
        return msg.getContent();
      }
    }
    return null;
  }

  /**
   * 从 harness 最新 checkpoint 消息中提取最后一条 AI 消息作为结论。
   */
  private static String extractHarnessConclusion(List<AgentCoreBridgeThreadCheckPoint.Message> messages) {
    if (messages == null || messages.isEmpty()) {
      return null;
    }
    for (int i = messages.size() - 1; i >= 0; i--) {
      AgentCoreBridgeThreadCheckPoint.Message message = messages.get(i);
      // Scanning from the newest message backwards, null messages and any type other than exactly
      // "ai" are skipped.
      if (message == null || !"ai".equals(message.getType())) {
        continue;
      }
      Object content = message.getContent();
      // String content is returned as is, and other non-null content is serialized with fastjson2.
      // Null content keeps the scan going to older messages, unlike extractConclusion.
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
   * 精简 tables 结构：只保留 table 中的 headers + rows，并附带行数。
   */
  private static List<Map<String, Object>> slimTables(List<Map<String, Object>> tables) {
    // Null or empty input yields an empty list, so tables is never null once a DataQueryResultData
    // was found.
    if (tables == null || tables.isEmpty()) {
      return new ArrayList<>();
    }
    List<Map<String, Object>> result = new ArrayList<>();
    for (Map<String, Object> tableItem : tables) {
      // tableItem 结构为 { "table": { "headers": [...], "rows": [[...]] } }
      Map<String, Object> slim = new LinkedHashMap<>();
      Object tableObj = tableItem.get("table");
      // An item without a Map under "table" still contributes an empty map, keeping the output the
      // same length as the input.
      if (tableObj instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> table = (Map<String, Object>) tableObj;
        slim.put("headers", table.get("headers"));
        slim.put("rows", table.get("rows"));
        // 附带行数，便于评测时快速判断
        Object rows = table.get("rows");
        // Rows [[1,2],[3,4]] give rowCount 2, and missing or non-list rows give 0.
        slim.put("rowCount", rows instanceof List ? ((List<?>) rows).size() : 0);
      }
      result.add(slim);
    }
    return result;
  }
}

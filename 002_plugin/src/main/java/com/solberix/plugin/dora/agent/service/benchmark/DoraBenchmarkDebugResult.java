package com.solberix.plugin.dora.agent.service.benchmark;

import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import lombok.Builder;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * Dora Benchmark 调试结果
 */
@Data
@Builder
public class DoraBenchmarkDebugResult {

  /** 是否成功 */
  private boolean success;

  /** 会话 ID */
  private String sessionId;

  /** 查询 ID */
  private String queryId;

  /** 执行耗时(ms) */
  private long executionTime;

  /** 匹配到的主题 ID */
  private String subjectId;

  /** 匹配到的主题名 */
  private String subjectName;

  /** 意图类型 */
  private String intentionType;

  /** 补全后的完整查询 */
  private String completedQuery;

  /** 解析意图列表 */
  private List<AIIntentionBean> intentions;

  /**
   * 查询结果表格
   * <p>
   * 每个元素结构为 {@code { "headers": [...], "rows": [[...]], "rowCount": N }}，
   * 只保留核心表数据。
   * </p>
   */
  private List<Map<String, Object>> tables;

  /** AI 最终结论 */
  private String conclusion;

  /** Harness artifacts（harness 链路使用） */
  private List<String> artifacts;

  /** 错误信息（失败时有值） */
  private String errorMessage;

  /**
   * 构建错误结果
   */
  public static DoraBenchmarkDebugResult error(String errorMessage) {
    // Only success and errorMessage are set. sessionId, queryId and the lists stay null, and
    // executionTime is 0.
    return DoraBenchmarkDebugResult.builder()
      .success(false)
      .errorMessage(errorMessage)
      .build();
  }
}

package com.solberix.plugin.dora.agent.service.benchmark;

import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Dora Benchmark 服务接口
 * <p>
 * 专为外部评测/debug 设计，返回结构化调试结果 DoraBenchmarkDebugResult。
 * </p>
 */
public interface DoraBenchmarkService {

  /**
   * 调试模式查询，返回结构化结果
   *
   * @param agentId       智能体 ID
   * @param query   自然语言查询
   * @param subjectId     指定主题 ID
   * @param sessionId   会话 ID
   * @param autoDisambiguate     是否自动消歧
   * @param thinkingEnabled       是否开启思考
   * @param planMode 是否走计划模式
   * @param authority   用户权限
   * @return 结构化调试结果
   */
  DoraBenchmarkDebugResult debugQuery(String agentId, String query, String subjectId,
                                      String sessionId, Boolean autoDisambiguate, Boolean thinkingEnabled,
                                      Boolean planMode, UserAuthority authority);
}

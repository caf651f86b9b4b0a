/*
 * Declares the agent-facing search for file field terms, scoped by agent and optional node,
 * filtered by field name or keyword and capped by a limit.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file;

import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileSemanticAgentQueryResultDTO;

/**
 * 为 Agent 提供文件字段语义查询。
 */
public interface FileSemanticAgentQueryService {

    FileSemanticAgentQueryResultDTO queryFieldTerms(String agentId, String requestedNodeId,
                                                    String fieldName, String keyword, Integer limit);
}

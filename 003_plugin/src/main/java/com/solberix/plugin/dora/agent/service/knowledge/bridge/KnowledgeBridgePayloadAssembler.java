package com.solberix.plugin.dora.agent.service.knowledge.bridge;

import java.util.List;

/**
 * 桥接知识组装器。
 */
public interface KnowledgeBridgePayloadAssembler {

    /**
     * 构建知识文本列表。
     *
     * @param knowledgeSpaceIds 知识空间 ID 列表
     * @return 知识文本切片列表
     */
    List<String> buildKnowledgeTexts(List<String> knowledgeSpaceIds);
}

/*
 * Three parallel lists of result JSON strings, one per source kind; the all-args constructor takes
 * knowledge, data, then online results.
 */
package com.solberix.plugin.conversation.session.agent.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一轮中各查询任务的结果（JSON 文本），按知识库、数据、联网分组
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryResultGroup {
    private List<String> knowledgeQueryResultList;
    private List<String> dataQueryResultList;
    private List<String> onlineQueryResultList;
}

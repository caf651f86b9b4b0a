/*
 * Names the three kinds of query a conversation round can take.
 */
package com.solberix.plugin.conversation.type;

public enum ConversationQueryType {
    // 分析断点
    AnalysisBreak,
    // 数据问数
    DataQuery,
    // 知识库
    Knowledge
}

/*
 * A langchain4j streaming AI service that takes its system prompt from a classpath resource and
 * fills it with the online, knowledge and data query results.
 */
package com.solberix.plugin.conversation.session.agent.assistant;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

/**
 * Returns a TokenStream, so the report is streamed as tokens rather than returned whole.
 */
public interface KnowledgeOnlineDataStreamReportGenerateAssistant {
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/knowledge_online_data_contract.txt")
    @UserMessage("""
            用户问题：{{userQuestion}} {{thinkOption}}""")
    TokenStream generateReport(@V("userQuestion") String userQuestion, @V("onlineQueryResult") String onlineQueryResult, @V("knowledgeQueryResult") String knowledgeQueryResult, @V("dataQueryOpportunityResult") String dataQueryOpportunityResult, @V("dataQueryContractResult") String dataQueryContractResult, @V("thinkOption") String thinkOption);
}

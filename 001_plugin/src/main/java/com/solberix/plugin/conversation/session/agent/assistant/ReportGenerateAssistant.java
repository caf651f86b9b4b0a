/*
 * Declares a LangChain4j AI service whose four report methods each send one blocking chat request
 * and return the model's whole reply as a String. The methods share one parameter list and one
 * user-message template. They differ only in the system prompt loaded from the classpath, so a
 * caller chooses the prompt by choosing the method.
 */
package com.solberix.plugin.conversation.session.agent.assistant;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

/**
 * Fixes the base interface's type parameter to String, so each call blocks until the model has
 * finished answering.
 */
public interface ReportGenerateAssistant extends BaseReportGenerateAssistant<String> {
    /**
     * Only userQuestion and thinkOption appear in the user message. dataQueryResult and
     * knowledgeQueryResult reach the model only through matching placeholders in the system prompt
     * resource.
     */
    @Override
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/knowledge_data.txt")
    @UserMessage("用户问题：{{userQuestion}} {{thinkOption}}")
    String knowledgeDataReportGenerator(@V("userQuestion") String userQuestion,
                           @V("dataQueryResult") String dataQueryResult,
                           @V("knowledgeQueryResult") String knowledgeQueryResult,
                           @V("thinkOption") String thinkOption);

    /**
     * Differs from the method above only in its prompt resource.
     */
    @Override
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/data_knowledge.txt")
    @UserMessage("用户问题：{{userQuestion}} {{thinkOption}}")
    String dataKnowledgeReportGenerator(@V("userQuestion") String userQuestion,
                           @V("dataQueryResult") String dataQueryResult,
                           @V("knowledgeQueryResult") String knowledgeQueryResult,
                           @V("thinkOption") String thinkOption);

    @Override
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/data.txt")
    @UserMessage("用户问题：{{userQuestion}} {{thinkOption}}")
    String dataReportGenerator(@V("userQuestion") String userQuestion,
                           @V("dataQueryResult") String dataQueryResult,
                           @V("knowledgeQueryResult") String knowledgeQueryResult,
                           @V("thinkOption") String thinkOption);

    @Override
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/knowledge.txt")
    @UserMessage("用户问题：{{userQuestion}} {{thinkOption}}")
    String knowledgeReportGenerator(@V("userQuestion") String userQuestion,
                           @V("dataQueryResult") String dataQueryResult,
                           @V("knowledgeQueryResult") String knowledgeQueryResult,
                           @V("thinkOption") String thinkOption);
}

/*
 * Declares the streaming counterpart of the blocking report assistant, with the same four methods,
 * prompt resources and template, but each method returns a LangChain4j TokenStream that delivers
 * the reply in pieces. A caller registers its handlers on the returned stream and then starts it,
 * and the request goes to the model only on start. Both interfaces share the same resource paths,
 * so editing a prompt file changes both.
 */
package com.solberix.plugin.conversation.session.agent.assistant;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.TokenStream;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

/**
 * Binds the base type parameter to TokenStream, so each method returns at once instead of waiting
 * for the answer.
 */
public interface StreamReportGenerateAssistant extends BaseReportGenerateAssistant<TokenStream> {
    @Override
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/knowledge_data.txt")
    @UserMessage("用户问题：{{userQuestion}} {{thinkOption}}")
    TokenStream knowledgeDataReportGenerator(@V("userQuestion") String userQuestion,
                                             @V("dataQueryResult") String dataQueryResult,
                                             @V("knowledgeQueryResult") String knowledgeQueryResult,
                                             @V("thinkOption") String thinkOption);

    @Override
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/data_knowledge.txt")
    @UserMessage("用户问题：{{userQuestion}} {{thinkOption}}")
    TokenStream dataKnowledgeReportGenerator(@V("userQuestion") String userQuestion,
                                             @V("dataQueryResult") String dataQueryResult,
                                             @V("knowledgeQueryResult") String knowledgeQueryResult,
                                             @V("thinkOption") String thinkOption);

    /**
     * As in the other three methods, the user message holds only the question and thinkOption. The
     * two query results have an effect only if data.txt consumes them through placeholders.
     */
    @Override
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/data.txt")
    @UserMessage("用户问题：{{userQuestion}} {{thinkOption}}")
    TokenStream dataReportGenerator(@V("userQuestion") String userQuestion,
                                    @V("dataQueryResult") String dataQueryResult,
                                    @V("knowledgeQueryResult") String knowledgeQueryResult,
                                    @V("thinkOption") String thinkOption);

    @Override
    @SystemMessage(fromResource = "com/solberix/plugin/conversation/prompt/report/knowledge.txt")
    @UserMessage("用户问题：{{userQuestion}} {{thinkOption}}")
    TokenStream knowledgeReportGenerator(@V("userQuestion") String userQuestion,
                                         @V("dataQueryResult") String dataQueryResult,
                                         @V("knowledgeQueryResult") String knowledgeQueryResult,
                                         @V("thinkOption") String thinkOption);
}

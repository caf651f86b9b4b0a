/*
 * Rewrites a user query through the copilot connector. It needs the chat session's schema, the
 * copilot LLM config and the subject's custom word aliases. The session lookup runs before the
 * subject id check, so a missing session is reported even when the subject id is also absent.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.copilot.AISubjectOrModelAbsentException;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationCopilotService;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

@AutoBind
public class FineConversationCopilotService implements ConversationCopilotService {

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);

    @Override
    public String getRewriteQuery(QuerySentence sentenceDTO, String chatSessionId, UserAuthority userAuthority) {
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();

        // An unknown chat session id throws AISessionNotExistException instead of continuing with
        // a null schema.
        ConversationSubjectSession conversationSubjectSession =
                subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        SubjectSchemaBean schemaBean = conversationSubjectSession.getSchemaBean();


        // A query without a subject id is rejected. The model id is passed on as given, even when
        // it is null.
        if (sentenceDTO.getSubjectId() == null) {
            throw new AISubjectOrModelAbsentException();
        }

        // The subject id is taken from the sentence, but the custom word aliases are fetched with
        // the subject id of the session's schema, so the two ids can differ.
        return copilotConnector.queryRewrite(schemaBean, sentenceDTO, sentenceDTO.getSubjectId(),
                sentenceDTO.getModelId(), userAuthority, copilotLLMConfigBean, null,
                configService.getCustomerWordsAliases(schemaBean.getSubjectId()));
    }

}

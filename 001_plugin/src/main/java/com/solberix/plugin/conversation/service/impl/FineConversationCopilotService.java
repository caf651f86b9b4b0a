/*
 * Rewrites a user's query through the copilot connector, using the LLM config and the schema of
 * the subject that the chat session is currently focused on.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.copilot.AISubjectOrModelAbsentException;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationCopilotService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

@AutoBind
public class FineConversationCopilotService implements ConversationCopilotService {

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);


    @Override
    public String getRewriteQuery(QuerySentence sentenceDTO, String chatSessionId, UserAuthority userAuthority) {
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        // The session must already exist, otherwise AISessionNotExistException is thrown.
        ConversationSession conversationSession = (ConversationSession) subjectSessionManager.getSession(chatSessionId)
                .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        // The session must be focused on a subject, otherwise AISessionNotFocusSubjectException is
        // thrown.
        SubjectSchemaBean schemaBean = ((ConversationSubjectSessionInfo) conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new)).getSchemaBean();
        // This check runs after the session lookups, so a missing session or focus is reported
        // before a missing subject id; the model id is not checked and may pass through as null.
        if(sentenceDTO.getSubjectId() == null ){
            throw new AISubjectOrModelAbsentException();
        }
        // Custom word aliases are looked up by the focused schema's subject id, while the
        // sentence's own subject id and model id are passed alongside.
        return copilotConnector.queryRewrite(schemaBean, sentenceDTO, sentenceDTO.getSubjectId(), sentenceDTO.getModelId(), userAuthority, copilotLLMConfigBean, null, configService.getCustomerWordsAliases(schemaBean.getSubjectId()));
    }
}

/*
 * Produces a rewritten query for a question asked in a chat session that is focused on a subject.
 * getRewriteQuery gathers the copilot LLM settings, the focused subject's schema, per-field
 * fuzzy-match flags from the preload field configuration and the subject's customer word aliases.
 * It passes them with the sentence and user to CopilotConnector.queryRewrite and returns that
 * result unchanged.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.copilot.AISubjectOrModelAbsentException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationCopilotService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineConversationCopilotService implements ConversationCopilotService {

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    private final ConversationChatSessionManager subjectSessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);

    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);


    /**
     * Checks run in order: session lookup and focused subject first, then a null subjectId on the
     * sentence, which raises AISubjectOrModelAbsentException before any preload lookup.
     */
    @Override
    public String getRewriteQuery(QuerySentence sentenceDTO, String chatSessionId, UserAuthority userAuthority) {
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        // The session must be focusing a subject, otherwise AISessionNotFocusSubjectException is
        // thrown.
        SubjectSchemaBean schemaBean = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSchemaBean();
        if (sentenceDTO.getSubjectId() == null) {
            throw new AISubjectOrModelAbsentException();
        }
        // Preload settings and aliases are looked up by the focused schema's subject id, while the
        // connector also receives the sentence's own subject and model ids.
        List<PreloadFieldConfigBean> fieldsPreloadConfig = preloadFieldConfigRepo.getBySubjectId(schemaBean.getSubjectId());
        // Maps each field id to its fuzzy-match flag; a null list gives an empty map, and two
        // entries with the same field id make Collectors.toMap throw IllegalStateException.
        Map<String, Boolean> fuzzMatchMap = fieldsPreloadConfig == null ? Collections.emptyMap()
                : fieldsPreloadConfig.stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, PreloadFieldConfigBean::isFuzzMatch));
        // The connector's result is returned as is, with no null or empty check here.
        return copilotConnector.queryRewrite(schemaBean, sentenceDTO, sentenceDTO.getSubjectId(), sentenceDTO.getModelId(), userAuthority, copilotLLMConfigBean, null, configService.getCustomerWordsAliases(schemaBean.getSubjectId()), fuzzMatchMap);
    }
}

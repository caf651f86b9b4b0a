/*
 * Implements ConversationApiService by delegating to session and chat beans that are taken from
 * ConversationContext when the object is constructed. openSession picks its path from dcMode
 * first, then subjectId, then query. chat works out the subject and a final sentence, resolves the
 * question through ChatService, then records the round in the session history under a fresh query
 * id. Chat needs an existing session and, unless the sentence carries a fixed subject, a session
 * that is currently focusing a subject.
 */
package com.solberix.plugin.conversation.api.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.api.exception.ApiSubjectIdAndQueryAbsentError;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.chat.ResponseStrategy;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.exception.session.AISessionNotExistException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.impl.FineChatService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSession;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ChartTypeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineConversationApiService implements ConversationApiService {
    private final ChatService chatService =
            ConversationContext.getBean(ChatService.class);
    private final ConversationSessionService sessionService =
            ConversationContext.getBean(ConversationSessionService.class);
    private final ConversationSessionManager subjectSessionManager =
            ConversationContext.getBean(ConversationSessionManager.class);

    @Override
    public SessionDTO openSession(@Nullable String query,
                                  @Nullable String subjectId,
                                  boolean dcMode,
                                  UserAuthority userAuthority) {
        // In dcMode subjectId is ignored and the session always opens by query with the "public"
        // value, even when query is null.
        if (dcMode) {
            return sessionService.openSessionByQuery(query, "public", userAuthority);
        } else {
            // Outside dcMode at least one of the two is required.
            if (query == null && subjectId == null) {
                throw new ApiSubjectIdAndQueryAbsentError();
            }
            // subjectId wins when both are given; for query "sales" with subjectId "s1", the
            // session opens by "s1" and the query is dropped.
            if (subjectId != null) {
                return sessionService.openSessionBySubjectId(subjectId, userAuthority);
            } else {
                return sessionService.openSessionByQuery(query, null, userAuthority);
            }
        }
    }

    @Override
    public AIChatResultDTO chat(@Nullable QuerySentence sentence, @Nullable String query, String chatSessionId, UserAuthority userAuthority) {
        // A sentence, a raw query or both must be supplied.
        if (sentence == null && query == null) {
            throw new ApiSubjectIdAndQueryAbsentError();
        }
        // One random id ties together the resolve call and the history round recorded below.
        String queryId = UUID.randomUUID().toString();
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(() -> new AISessionNotExistException(chatSessionId));
        // The sentence's own subject is used only if it is non-editable and non-null; an editable
        // sentence with subject "s2" in a session focusing "s1" is resolved against "s1", and a
        // session with no focus throws AISessionNotFocusSubjectException.
        String subjectId = (sentence != null && (!sentence.isEditable()) && sentence.getSubjectId() != null) ?
                sentence.getSubjectId() : conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new).getSubjectId();
        // When both are given the sentence is used and the raw query is ignored; otherwise a
        // simple sentence is built from the query and the chosen subject.
        QuerySentence finalSentence = sentence != null ? sentence : QuerySentence.createSimpleSentence(query, subjectId);
        // Every API chat passes the same fixed options: true, "speed", GRAMMAR and an empty list.
        AIChatResultDTO aiChatResultDTO = chatService.resolveQuestion(finalSentence, chatSessionId, userAuthority, true, queryId, "speed", ResponseStrategy.GRAMMAR, subjectId, Collections.emptyList());
        // History is written only after resolveQuestion returns, so a failed resolution adds no
        // round; the cast requires the session to be a FineConversationSession.
        FineChatService.addHistoryRound(queryId, finalSentence, null, aiChatResultDTO, (FineConversationSession) conversationSession, null, new ArrayList<>());
        return aiChatResultDTO;
    }

    @Override
    public ChartType getChartType(Intention intention) {
        // The intention status is always INTENT_PASS for API callers.
        return ChartTypeUtil.getChartType(IntentionStatus.INTENT_PASS, intention);
    }

    @Override
    public void closeSession(String chatSessionId) {
        sessionService.closeSession(chatSessionId);
    }

}

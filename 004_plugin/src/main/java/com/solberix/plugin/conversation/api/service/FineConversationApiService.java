/*
 * Implements the external API by checking inputs and routing them to ChatService, and for
 * plain-text questions also to the subject session manager. Opening prefers a subject-scoped
 * session whenever a subject id is given. Chatting prefers a prepared QuerySentence; otherwise it
 * builds one from the text and the subject of the stored session. Both chat paths call
 * resolveQuestion with the same fixed settings and differ only in the sentence they pass.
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
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.type.ChartType;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * 提供对外的ai接口服务
 */
@AutoBind
public class FineConversationApiService implements ConversationApiService {

    private final ChatService chatService = ConversationContext.getBean(ChatService.class);

    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);

    @Override
    public SessionDTO openSession(@Nullable String query, @Nullable String subjectId, UserAuthority userAuthority) {
        // With both values null nothing says what to open, so the call fails before any session
        // work.
        if (query == null && subjectId == null) {
            // 全部为空的情况下无法打开session
            throw new ApiSubjectIdAndQueryAbsentError();
        }
        // subjectId takes precedence: when both values are given, the query is ignored and a
        // subject session is opened.
        if (subjectId != null) {
            // 指定主题域的时候进入主题域问答
            return chatService.openSubjectSession(subjectId, userAuthority);
        }
        // Only the query is set at this point, and the second argument to openSession is passed as
        // null.
        return chatService.openSession(query, null, userAuthority);
    }

    @Override
    public AIChatResultDTO chat(@Nullable QuerySentence sentence, @Nullable String query, String chatSessionId, UserAuthority userAuthority) {
        // This throws the same exception type as openSession, although here the missing pair is
        // sentence and query.
        if (sentence == null && query == null) {
            // 全部为空的情况下无法进行聊天
            throw new ApiSubjectIdAndQueryAbsentError();
        }
        // Each call gets a fresh random UUID string. The other arguments, including "speed", the
        // KPI chart type and GRAMMAR, are fixed and not taken from the request.
        if (sentence != null) {
            // 有querySentence, 忽略本次query
            return chatService.resolveQuestion(sentence, chatSessionId, userAuthority,
                    true, UUID.randomUUID().toString(), "speed", ChartType.KPI.toString(), true, ResponseStrategy.GRAMMAR);
        } else {
            // 通过query构建一个问答
            ConversationSubjectSession conversationSubjectSession = (ConversationSubjectSession) subjectSessionManager.getSession(chatSessionId)
                    .orElseThrow(() -> new AISessionNotExistException(chatSessionId));
            // A chat with only a query needs a stored session, or AISessionNotExistException is
            // thrown. That session must be a ConversationSubjectSession, because its subject id
            // scopes the simple sentence built from the query.
            QuerySentence querySentence = QuerySentence.createSimpleSentence(query, conversationSubjectSession.getSubjectId());
            return chatService.resolveQuestion(querySentence, chatSessionId, userAuthority,
                    true, UUID.randomUUID().toString(), "speed", ChartType.KPI.toString(), true, ResponseStrategy.GRAMMAR);
        }
    }

    @Override
    public ChartType getChartType(Intention intention) {
        // The intention status is always INTENT_PASS, so callers only supply the intention.
        return chatService.getChartType(IntentionStatus.INTENT_PASS, intention);
    }

    @Override
    public void closeSession(String chatSessionId) {
        chatService.closeSession(chatSessionId);
    }
}

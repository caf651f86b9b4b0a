/*
 * Chooses a subject from free-text query, then opens a session for it inside the active-session
 * check. Candidates are the preloaded subjects the user is authorized for. Their ambiguity words
 * and the user's chat counts are sent, with the query and the user's language, to the AI
 * connector's subject ranking. The top-ranked subject is then opened and focused in the same way
 * as SessionBuildBySubjectIdStrategy.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.conversation.bean.session.SubjectWordDisambiguationBean;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class SessionBuildByQueryStrategy extends AbstractSessionBuildStrategy {

    @Override
    public ConversationChatSession buildSession(String query, UserAuthority userAuthority, @Nullable String sessionId) {
        String newSessionId = StringUtils.isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId;
        return executeWithActiveSessionCheck(newSessionId, userAuthority, () -> {
            // 1. 过滤可访问的subjectId
            List<String> preloadSubjectIds = preloadSubjectRepo.getAll().stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toList());
            List<String> authedSubjectIds = subjectService.filterSubjectByAuth(preloadSubjectIds, userAuthority);

            // 2. 获取歧义词结果及主题对话次数
            List<SubjectWordDisambiguationBean> subjectWordDisambiguationBeans = userProfileService.subjectWordDisambiguationBeans(userAuthority.getUserId(), authedSubjectIds);
            // One ambiguity entry per disambiguation bean, kept in the same order as the beans
            // returned for authedSubjectIds.
            List<SubjectWordAmbiguity> subjectWordAmbiguities = subjectWordDisambiguationBeans.stream().map(SubjectWordDisambiguationBean::getAmbiguityWords).collect(Collectors.toList());
            List<SubjectUserCountBean> subjectChatCount = userProfileService.getSubjectChatCount(userAuthority.getUserId(), authedSubjectIds);

            // 3. 中枢排序服务获取当次查询对应subjectId
            AIRankSubjectResult aiRankSubjectResult = aiConnector.rankSubject(QuerySentence.createSimpleSentence(query), subjectWordAmbiguities, null,authedSubjectIds,subjectChatCount, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
            // Takes the first ranked sentence's subject. An empty ranking throws here, and the
            // active-session check cleans up.
            String subjectId = aiRankSubjectResult.getRankedSentences().get(0).getSubjectId();
            ConversationChatSession conversationSession = new FineConversationSubjectSessionBuilder(Collections.singletonList(subjectId), userAuthority, newSessionId).buildSession();
            // Each available subject info is copied into history before focusing, matching the
            // other strategies.
            conversationSession.getSessionContext().getAvailableSubjectSessionInfos().forEach(f -> conversationSession.getSessionHistory().addHistorySubjectInfo(f));
            conversationSession.switchFocusingSubject(subjectId);
            return conversationSession;
        });
    }
}

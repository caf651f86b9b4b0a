/*
 * Opens a session over all subjects under a tag that the user may use, inside the active-session
 * check. Each subject's info is recorded in history, and the tag id is stored on the session.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class SessionBuildByTagIdStrategy extends AbstractSessionBuildStrategy {

    @Override
    public ConversationChatSession buildSession(String tagId, UserAuthority userAuthority, @Nullable String sessionId) {
        String newSessionId = StringUtils.isEmpty(sessionId) ? UUID.randomUUID().toString() : sessionId;
        return executeWithActiveSessionCheck(newSessionId, userAuthority, () -> {
            // 1. 获取标签下的可用主题
            List<String> availableSubjectIds = tagService.getAvailableSubjectIds(tagId, userAuthority);
            // 2. 打开主题session
            FineLoggerFactory.getLogger().info("openSessionByTagId, availableSubjectIds: " + availableSubjectIds);
            FineConversationSubjectSessionBuilder subjectSessionBuilder = new FineConversationSubjectSessionBuilder(availableSubjectIds, userAuthority, newSessionId);
            ConversationChatSession conversationSession = subjectSessionBuilder.buildSession();
            conversationSession.getSessionContext().getAvailableSubjectSessionInfos().forEach(f -> conversationSession.getSessionHistory().addHistorySubjectInfo(f));
            // A focus is set only when the tag yields exactly one subject. For example, three
            // subjects leave the session unfocused, and one subject gets focused. Zero subjects
            // also leave it unfocused.
            if (availableSubjectIds.size() == 1) {
                conversationSession.switchFocusingSubject(availableSubjectIds.get(0));
            }

            // Set on every path, whatever the number of subjects.
            conversationSession.setTagId(tagId);
            return conversationSession;
        });
    }
}

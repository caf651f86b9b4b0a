/*
 * When a chat session closes, logs its id and reads the edit-session map from its conversation
 * session context. It then closes every subject edit session in that map on behalf of the
 * session's user.
 */
package com.solberix.plugin.conversation.session.listener;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.session.ConversationSessionContext;
import com.solberix.plugin.conversation.session.SubjectEditSessionManager;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;

import java.util.Map;

/**
 * <p>
 * Description: 数据集编辑会话监听器
 * 当会话关闭时，关闭该会话中的所有主题编辑会话
 *
 */
public class SubjectEditSessionListener implements SessionListener {
    @Override
    public void onClose(ChatSession chatSession) {
        FineLoggerFactory.getLogger().info("SubjectEditSession on close sessionId: " + chatSession.getSessionId());
        // The cast expects a ConversationSessionContext; any other context type throws
        // ClassCastException before any edit session is closed.
        ConversationSessionContext sessionContext = (ConversationSessionContext) chatSession.getSessionContext();
        Map<String, EditSession> editSessionMap = sessionContext.getEditSessionMap();

        for (Map.Entry<String, EditSession> entry : editSessionMap.entrySet()) {
            // Each close has its own try, so a failure is logged and the loop still closes the
            // remaining edit sessions.
            try {
                // The user authority is rebuilt from the user id for every entry rather than once
                // before the loop.
                SubjectEditSessionManager.closeEditSession(entry.getValue(), chatSession.getUserId(), UserAuthorityUtil.constructUserByUserId(chatSession.getUserId()));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("close session exception", e);
            }
        }
    }
}

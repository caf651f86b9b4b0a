/*
 * Closes every edit session attached to a conversation session when that session closes. Each call
 * passes the session's user id and a user object rebuilt from that id.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;

import java.util.Map;

public class SubjectEditSessionListener implements SessionListener {

    @Override
    public void onClose(ConversationSession session) {
        FineLoggerFactory.getLogger().info("SubjectEditSession on close sessionId: " + session.getChatSessionId());
        for (Map.Entry<String, EditSession> entry : session.getEditSessionMap().entrySet()) {
            // Each edit session is closed in its own try block, so one failure is logged and the
            // loop goes on to close the rest.
            try {
                SubjectEditSessionManager.closeEditSession(entry.getValue(), session.getUserId(),
                        UserAuthorityUtil.constructUserByUserId(session.getUserId()));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("close session exception", e);
            }
        }
    }
}

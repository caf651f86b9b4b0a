/*
 * Passes a closing session's id to the session history service, which decides whether a read
 * status exists to delete. The service is resolved once per listener instance.
 */
package com.solberix.plugin.conversation.session.listener;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;

/**
 * Description: 当问答会话关闭时， 如果问答历史消息已读，则自动删其读取状态
 *
 */
public class ReadStatusCleanListener implements SessionListener {
    /**
     * Resolved when the listener is constructed, not on each close.
     */
    private final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);

    @Override
    public void onClose(ChatSession chatSession) {
        sessionHistoryService.deleteHistoryReadStatusIfRead(chatSession.getSessionId());
    }

}

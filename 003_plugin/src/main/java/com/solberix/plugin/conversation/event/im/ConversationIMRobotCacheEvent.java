package com.solberix.plugin.conversation.event.im;

import com.fr.event.Event;

/**
 * 会话IM机器人缓存事件
 */
public enum ConversationIMRobotCacheEvent implements Event<ConversationIMRobotCacheWrapper> {
    /**
     * IM robot create event, broadcast
     */
    CONVERSATION_IM_ROBOT_CREATE_EVENT,
    /**
     * IM robot delete event, broadcast
     */
    CONVERSATION_IM_ROBOT_DELETE_EVENT;
}

/*
 * Resolves a session manager bean from the conversation context by the manager class's simple name
 * with its first letter lowercased, so ConversationChatSessionManager is looked up as
 * conversationChatSessionManager. The result is cast to the requested type.
 */
package com.solberix.plugin.conversation.session.manager;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.conversation.context.ConversationContext;

public class SessionManagerFactory {

    public static <T extends ChatSession, M extends ChatSessionManager<T>> M getSessionManager(Class<M> managerClazz){
        String clazzName = managerClazz.getSimpleName();
        // bean名为类名首字母小写
        String name = Character.toLowerCase(clazzName.charAt(0)) + clazzName.substring(1);
        return (M) ConversationContext.getBean(ChatSessionManager.class, name);
    }
}

/*
 * Declares a one-constant event type whose payload is a SessionCacheInvalidateWrapper.
 */
package com.solberix.plugin.conversation.event.session;

import com.fr.event.Event;

public enum ConversationSessionInvalidateCacheEvent implements Event<SessionCacheInvalidateWrapper> {
    /**
     * 集群缓存失效事件，跨节点广播
     */
    CONVERSATION_SESSION_INVALIDATE_CACHE_EVENT
}

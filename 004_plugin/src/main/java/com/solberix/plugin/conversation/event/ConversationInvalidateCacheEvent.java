/*
 * Single-constant event type whose payload is a cache invalidation wrapper.
 */
package com.solberix.plugin.conversation.event;

import com.fr.event.Event;

public enum ConversationInvalidateCacheEvent implements Event<CacheInvalidateWrapper> {
    CONVERSATION_INVALIDATE_CACHE_EVENT
}

/*
 * Clears a subject's cached session data from both the schema and the index cache on this node. In
 * cluster mode it also fires a cluster event carrying this node's id and the subject id. Incoming
 * invalidate events reach this node only after registerListener has added the shared listener to
 * the event dispatcher.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.event.CacheInvalidateWrapper;
import com.solberix.plugin.conversation.event.ConversationInvalidateCacheEvent;
import com.solberix.plugin.conversation.event.ConversationInvalidateCacheListener;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.fr.cluster.ClusterBridge;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;

@AutoBind
public class FineConversationInvalidateCacheService implements ConversationInvalidateCacheService {
    
    /**
     * One listener instance is kept so that unregisterListener stops exactly the object that
     * registerListener added.
     */
    private final ConversationInvalidateCacheListener invalidateCacheListener;
    
    public FineConversationInvalidateCacheService() {
        this.invalidateCacheListener = new ConversationInvalidateCacheListener();
    }
    
    @Override
    public void invalidateCache(String subjectId) {
        ConversationSessionCacheManager.SCHEMA.getCache().removeSessionCache(subjectId);
        ConversationSessionCacheManager.INDEX.getCache().removeSessionCache(subjectId);
        // Outside cluster mode only the two local caches are cleared and no event is sent.
        if (ClusterBridge.isClusterMode()) {
            // The wrapper carries the sending node's id alongside the subject id.
            CacheInvalidateWrapper cacheInvalidateWrapper = new CacheInvalidateWrapper(ClusterBridge.getView().getCurrentId(), subjectId);
            ClusterBridge.getClusterEventTrigger().fire(ConversationInvalidateCacheEvent.CONVERSATION_INVALIDATE_CACHE_EVENT, cacheInvalidateWrapper);
            FineLoggerFactory.getLogger().info("Fire Conversation Invalidate Cache Event, subject id is [{}]", subjectId);
        }
    }
    
    @Override
    public void registerListener() {
        EventDispatcher.listen(ConversationInvalidateCacheEvent.CONVERSATION_INVALIDATE_CACHE_EVENT, invalidateCacheListener);
    }
    
    @Override
    public void unregisterListener() {
        EventDispatcher.stopListen(this.invalidateCacheListener);
    }
}

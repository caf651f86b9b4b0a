/*
 * Removes a subject's cached conversation sessions on this node first. In cluster mode it then
 * fires a cluster event carrying this node's ID and the subject ID. Registering and unregistering
 * the event listener both act on one listener instance held for the service's lifetime.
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

/**
 * 根据subjectId失效自然语言的缓存
 */
@AutoBind
public class FineConversationInvalidateCacheService implements ConversationInvalidateCacheService {

    /**
     * Keeping one instance lets unregisterListener stop exactly the object that registerListener
     * added.
     */
    private final ConversationInvalidateCacheListener invalidateCacheListener = new ConversationInvalidateCacheListener();

    @Override
    public void invalidateCache(String subjectId) {
        // 先失效本机缓存
        ConversationSessionCacheManager.SCHEMA.getCache().removeSessionCache(subjectId);
        // 再广播给其他节点失效自然语言的缓存
        if (ClusterBridge.isClusterMode()) {
            // The event payload carries the sending node's ID alongside the subject ID.
            CacheInvalidateWrapper cacheInvalidateWrapper = new CacheInvalidateWrapper(ClusterBridge.getView().getCurrentId(), subjectId);
            ClusterBridge.getClusterEventTrigger().fire(ConversationInvalidateCacheEvent.CONVERSATION_INVALIDATE_CACHE_EVENT, cacheInvalidateWrapper);
            FineLoggerFactory.getLogger().info("Fire Conversation Invalidate Cache Event, subject id is [{}]", subjectId);
        }
    }

    //注册自然语言失效缓存的服务
    @Override
    public void registerListener() {
        EventDispatcher.listen(ConversationInvalidateCacheEvent.CONVERSATION_INVALIDATE_CACHE_EVENT, invalidateCacheListener);
    }

    //注销自然语言失效缓存的服务
    @Override
    public void unregisterListener() {
        EventDispatcher.stopListen(invalidateCacheListener);
    }
}

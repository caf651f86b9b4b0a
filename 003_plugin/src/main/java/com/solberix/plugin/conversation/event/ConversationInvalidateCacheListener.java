/*
 * Handles a cache-invalidation event broadcast by another cluster node. If the event's cluster id
 * differs from the id ClusterBridge reports as current, it removes the cached session data for the
 * event's subject id. For DC subjects it then also rebuilds the subject field relations. Events
 * stamped with the current node's id are ignored.
 */
package com.solberix.plugin.conversation.event;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.fr.cluster.ClusterBridge;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

/**
 * 收到这个事件后更新我本地的缓存
 */

public class ConversationInvalidateCacheListener extends Listener<CacheInvalidateWrapper> {

    @Override
    public void on(Event event, CacheInvalidateWrapper coreInvalidateEventObj) {
        String clusterId = ClusterBridge.getView().getCurrentId();
        if (!StringUtils.equals(clusterId, coreInvalidateEventObj.getClusterId())) {
            FineLoggerFactory.getLogger().info("Receive cache invalidate event from clusterId:{},subject id:{}",
                    coreInvalidateEventObj.getClusterId(), coreInvalidateEventObj.getSubjectId());
            // 集群发过来的缓存刷新消息
            ConversationSessionCacheManager.SCHEMA.getCache().removeSessionCache(coreInvalidateEventObj.getSubjectId());
            if (ConversationSubjectUtil.isDCSubjectId(coreInvalidateEventObj.getSubjectId())) {
                // This runs only for DC subject ids, and only after that subject's cache entry has
                // been removed.
                ConversationContext.getBean(DCFieldRelationService.class).buildSubjectFieldRelation();
            }
        }
    }
}

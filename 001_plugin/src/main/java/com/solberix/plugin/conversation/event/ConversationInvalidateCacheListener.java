/*
 * Reacts to a broadcast carrying a CacheInvalidateWrapper. When the event came from another
 * cluster node, it removes that subject's session cache from both the SCHEMA and INDEX cache
 * managers. For subjects that ConversationSubjectUtil reports as DC subjects, it then rebuilds the
 * subject field relations through the DCFieldRelationService bean.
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
 * 缓存失效通知自己监听的地方
 *
 */

public class ConversationInvalidateCacheListener extends Listener<CacheInvalidateWrapper> {

    @Override
    public void on(Event event, CacheInvalidateWrapper cacheInvalidateWrapper) {
        String clusterId = ClusterBridge.getView().getCurrentId();

        // Events stamped with this node's own id are ignored, so only the other nodes clear their
        // caches. The field relation rebuild runs after both cache removals.
        if (!StringUtils.equals(clusterId, cacheInvalidateWrapper.getClusterId())) {
            FineLoggerFactory.getLogger().info("Receive cache invalidate event from clusterId:{},subject id:{}", cacheInvalidateWrapper.getClusterId(), cacheInvalidateWrapper.getSubjectId());
            ConversationSessionCacheManager.SCHEMA.getCache().removeSessionCache(cacheInvalidateWrapper.getSubjectId());
            ConversationSessionCacheManager.INDEX.getCache().removeSessionCache(cacheInvalidateWrapper.getSubjectId());
            if (ConversationSubjectUtil.isDCSubjectId(cacheInvalidateWrapper.getSubjectId())) {
                ConversationContext.getBean(DCFieldRelationService.class).buildSubjectFieldRelation();
            }
        }
    }
}

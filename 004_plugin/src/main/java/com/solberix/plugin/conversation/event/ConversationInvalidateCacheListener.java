/*
 * Handles cache invalidation events on a cluster node by evicting one subject's entries from both
 * the schema and index session caches. Events that carry this node's own cluster id are ignored.
 */
package com.solberix.plugin.conversation.event;

import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.fr.cluster.ClusterBridge;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

public class ConversationInvalidateCacheListener extends Listener<CacheInvalidateWrapper> {

    @Override
    public void on(Event event, CacheInvalidateWrapper param) {
        String currentId = ClusterBridge.getView().getCurrentId();
        // Only events from other nodes reach the eviction below; a matching sender id does
        // nothing.
        if (!StringUtils.equals(currentId, param.getClusterId())) {
            FineLoggerFactory.getLogger().info("Receive cache invalidate event from clusterId:{},subject id:{}", param.getClusterId(), param.getSubjectId());
            ConversationSessionCacheManager.SCHEMA.getCache().removeSessionCache(param.getSubjectId());
            ConversationSessionCacheManager.INDEX.getCache().removeSessionCache(param.getSubjectId());
        }
    }
}

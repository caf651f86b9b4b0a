/*
 * Listens for cluster cache-invalidation events and removes the cached conversation session for
 * the subject named in the event. This happens only on nodes other than the one whose id the event
 * carries.
 */
package com.solberix.plugin.conversation.event;

import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.fr.cluster.ClusterBridge;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

/**
 * 监听会话缓存失效事件
 */
public class ConversationInvalidateCacheListener extends Listener<CacheInvalidateWrapper> {
    @Override
    public void on(Event event, CacheInvalidateWrapper param) {
        // 获取本节点的id
        String view = ClusterBridge.getView().getCurrentId();
        // Compares this node's id with the event's cluster id. When they match, the event is
        // ignored, so the sending node skips the removal.
        if (!StringUtils.equals(view, param.getClusterId())) {
            //仅仅其他节点需要执行
            FineLoggerFactory.getLogger().info("Receive cache invalidate event from clusterId:{},subject id:{}", param.getClusterId(), param.getSubjectId());
            ConversationSessionCacheManager.SCHEMA.getCache().removeSessionCache(param.getSubjectId());
        }
    }
}

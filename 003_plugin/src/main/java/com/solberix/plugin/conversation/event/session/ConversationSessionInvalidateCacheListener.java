/*
 * Closes a chat session when another cluster node broadcasts an invalidation. If the event's
 * cluster id differs from the current node's id, it closes the session with the event's session id
 * through ConversationChatSessionManager.
 */
package com.solberix.plugin.conversation.event.session;

import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.fr.cluster.ClusterBridge;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

public class ConversationSessionInvalidateCacheListener extends Listener<SessionCacheInvalidateWrapper> {

    @Override
    public void on(Event event, SessionCacheInvalidateWrapper invalidateEventObj) {
        String clusterId = ClusterBridge.getView().getCurrentId();
        // Events stamped with the current node's id are skipped. The session manager is obtained
        // from SessionManagerFactory for each handled event rather than kept in a field.
        if (!StringUtils.equals(clusterId, invalidateEventObj.getClusterId())) {
            FineLoggerFactory.getLogger().info("Receive session cache invalidate event from clusterId:{}, session id:{}",
                    invalidateEventObj.getClusterId(), invalidateEventObj.getSessionId());
            // 集群发过来的缓存刷新消息
            SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class).closeSession(invalidateEventObj.getSessionId());
        }
    }
}

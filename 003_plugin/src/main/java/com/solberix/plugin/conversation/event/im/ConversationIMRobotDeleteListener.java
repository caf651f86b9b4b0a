/*
 * Handles a robot-delete event from another cluster node by asking IMRobotManager to delete the
 * robot with the event's id; events from the current node are ignored.
 */
package com.solberix.plugin.conversation.event.im;

import com.solberix.plugin.ai.base.im.IMRobotManager;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.fr.cluster.ClusterBridge;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

public class ConversationIMRobotDeleteListener extends Listener<ConversationIMRobotCacheWrapper> {

    /**
     * This is fetched once at construction, so the bean must already be available from
     * ConversationContext.
     */
    private final IMRobotManager imRobotManager = ConversationContext.getBean(IMRobotManager.class);

    @Override
    public void on(Event event, ConversationIMRobotCacheWrapper coreInvalidateEventObj) {
        String clusterId = ClusterBridge.getView().getCurrentId();
        if (!StringUtils.equals(clusterId, coreInvalidateEventObj.getClusterId())) {
            FineLoggerFactory.getLogger().info("Receive im robot delete event from clusterId:{}, id:{}",
                    coreInvalidateEventObj.getClusterId(), coreInvalidateEventObj.getId());
            // Only the id is needed here, with no config lookup.
            imRobotManager.deleteIMRobot(coreInvalidateEventObj.getId());
        }
    }
}

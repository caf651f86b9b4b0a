/*
 * Reacts to a robot-create event from another cluster node. It loads the robot's config by the
 * event's id and has IMRobotManager create and start that robot. Events stamped with the current
 * node's cluster id are ignored.
 */
package com.solberix.plugin.conversation.event.im;

import com.solberix.plugin.ai.base.im.IMRobotManager;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.fr.cluster.ClusterBridge;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

public class ConversationIMRobotCreateListener extends Listener<ConversationIMRobotCacheWrapper> {

    /**
     * Both collaborators are fetched once, when the listener is constructed, so
     * ConversationContext must be able to supply them before then.
     */
    private final IMRobotManager imRobotManager = ConversationContext.getBean(IMRobotManager.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    @Override
    public void on(Event event, ConversationIMRobotCacheWrapper coreInvalidateEventObj) {
        String clusterId = ClusterBridge.getView().getCurrentId();
        if (!StringUtils.equals(clusterId, coreInvalidateEventObj.getClusterId())) {
            FineLoggerFactory.getLogger().info("Receive im robot create event from clusterId:{}, id:{}",
                    coreInvalidateEventObj.getClusterId(), coreInvalidateEventObj.getId());
            // 集群发过来的创建消息
            IMRobotConfigBean configBean = conversationConfigService.getIMRobotConfigById(coreInvalidateEventObj.getId());
            // The config passed here is read from ConversationConfigService using the event's id.
            imRobotManager.createAndStartIMRobot(configBean);
        }
    }
}

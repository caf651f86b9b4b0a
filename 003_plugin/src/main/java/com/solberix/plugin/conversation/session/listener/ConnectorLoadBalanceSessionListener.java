/*
 * Removes a closed chat session's id from the shared connector load balancer. The balancer is
 * looked up from the conversation context once, when each listener instance is created.
 */
package com.solberix.plugin.conversation.session.listener;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.conversation.connector.loadbalance.ConnectorLoadBalancer;
import com.solberix.plugin.conversation.context.ConversationContext;

/**
 * Description: 关闭问答会话时，更新会话所连接的ai代理负载
 *
 */
public class ConnectorLoadBalanceSessionListener implements SessionListener {
    protected final ConnectorLoadBalancer connectorLoadBalancer = ConversationContext.getBean(ConnectorLoadBalancer.class);

    @Override
    public void onClose(ChatSession chatSession) {
        connectorLoadBalancer.removeSession(chatSession.getSessionId());
    }

}

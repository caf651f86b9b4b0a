/*
 * Session listener that reacts only to close: it asks the connector load balancer to drop the
 * closing session, identified by its chat session id.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.plugin.conversation.connector.loadbalance.ConnectorLoadBalancer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.listener.SessionListener;

public class ConnectorLoadBalanceSessionListener implements SessionListener {

    /**
     * Looked up from the conversation context once, when the listener is created.
     */
    protected final ConnectorLoadBalancer connectorLoadBalancer = ConversationContext.getBean(ConnectorLoadBalancer.class);
    @Override
    public void onClose(ConversationSession session) {
        connectorLoadBalancer.removeSession(session.getChatSessionId());
    }
}

/*
 * Picks the delivery strategy for a push channel by asking each strategy bean in the conversation
 * context whether it supports that channel. Strategies are looked up again on every resolve call,
 * and a failed lookup gives an empty list instead of an exception.
 */
package com.solberix.plugin.dora.agent.service.scheduled.delivery;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;

@AutoBind
public class PreparedPushDeliveryStrategyRegistry {

    public PreparedPushDeliveryStrategy resolve(PushChannel channel) {
        for (PreparedPushDeliveryStrategy strategy : loadStrategies()) {
            // The first match in list order wins and null entries are skipped; null is returned
            // when nothing matches or no beans exist.
            if (strategy != null && strategy.supports(channel)) {
                return strategy;
            }
        }
        return null;
    }

    private List<PreparedPushDeliveryStrategy> loadStrategies() {
        try {
            List<PreparedPushDeliveryStrategy> strategies = ConversationContext.getBeans(PreparedPushDeliveryStrategy.class);
            return strategies == null ? Collections.<PreparedPushDeliveryStrategy>emptyList() : strategies;
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Prepared delivery strategy discovery is unavailable");
            return Collections.emptyList();
        }
    }
}

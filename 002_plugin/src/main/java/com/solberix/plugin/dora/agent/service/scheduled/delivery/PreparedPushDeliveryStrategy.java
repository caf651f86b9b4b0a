package com.solberix.plugin.dora.agent.service.scheduled.delivery;

import com.solberix.plugin.dora.agent.bean.PushChannel;

/**
 * Delivers a scheduled push through one kind of channel in two steps: the target is prepared
 * before the content is generated, and the delivery is completed once the content is ready.
 */
public interface PreparedPushDeliveryStrategy {

    /**
     * @return whether this strategy delivers through the given channel; false for null
     */
    boolean supports(PushChannel channel);

    DeliveryTarget prepareTarget(DeliveryContext context);

    /**
     * @param target the prepared target, or null when none was prepared
     */
    DeliveryResult completePreparedDelivery(DeliveryContext context, DeliveryTarget target);
}

/*
 * Supplies the WECOM adapter, which reports every outbound message as delivered without reading
 * its content.
 */
package com.solberix.plugin.dora.im.service.adapter.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.im.service.adapter.ImChannelAdapter;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImDeliveryResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImOutboundMessageDTO;

import java.util.UUID;

/**
 * 企业微信渠道适配器，当前为占位实现。
 */
@AutoBind
public class FineWeComChannelAdapter implements ImChannelAdapter {

    @Override
    public ImChannelType channelType() {
        return ImChannelType.WECOM;
    }

    @Override
    public ImDeliveryResultDTO sendOutbound(ImOutboundMessageDTO outboundMessage) {
        // Each call returns success, a fresh random UUID as the message id and a null error,
        // whatever the input, even a null message.
        return ImDeliveryResultDTO.builder().success(true).messageId(UUID.randomUUID().toString()).errorMessage(null).build();
    }
}

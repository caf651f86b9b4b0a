package com.solberix.plugin.dora.im.service.adapter;

import com.solberix.plugin.dora.im.service.dto.ImDeliveryResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImOutboundMessageDTO;

/**
 * IM渠道适配器接口。
 */
public interface ImChannelAdapter {

    /**
     * 返回适配器支持的渠道类型。
     *
     * @return 渠道类型
     */
    ImChannelType channelType();

    /**
     * 发送外部消息到指定渠道。
     *
     * @param outboundMessage 出站消息
     * @return 发送结果
     */
    ImDeliveryResultDTO sendOutbound(ImOutboundMessageDTO outboundMessage);
}

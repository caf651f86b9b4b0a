package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.service.dto.ImDeliveryResultDTO;

import java.util.List;

/**
 * Sends content to a target over the given channel. Receivers and attachments are passed as lists.
 */
public interface ImDeliveryClient {

    ImDeliveryResultDTO deliver(String channelType,
                                String appId,
                                String appSecret,
                                String target,
                                String content,
                                List<String> receivers,
                                List<String> attachments);
}

package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.service.dto.ImDeliveryResultDTO;

import java.util.List;

/**
 * Sends content to an external identity over the given connection. Artifacts and attachments are
 * passed as lists.
 */
public interface ImDeliveryClient {

    ImDeliveryResultDTO deliver(String connectionId,
                                String externalIdentity,
                                String messageType,
                                String content,
                                String threadId,
                                List<String> artifacts,
                                List<String> attachments);
}

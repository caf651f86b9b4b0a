/*
 * Declares the gateway's delivery and user-lookup operations: sending a message by request or by
 * binding id, listing configured users of several channels, fetching and matching users by
 * request, and looking users up by mobile. The two wider deliverByBinding overloads are default
 * methods that chain downward to the four-argument abstract one. So an implementation that
 * overrides neither of them delivers only messageType and content.
 */
package com.solberix.plugin.dora.im.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.im.service.dto.ImChannelDeliveryRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImDeliveryResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkUsersResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImFeishuUsersResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUserMatchResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImTeamsUsersResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileResultDTO;

import java.util.List;

public interface ImGatewayService {

    /**
     * deliver takes the caller's UserAuthority, while deliverByBinding names the recipient through
     * doraUserName and a binding id.
     */
    ImDeliveryResultDTO deliver(ImChannelDeliveryRequestDTO request, UserAuthority authority);

    /**
     * Both default overloads end at this abstract overload, so it is the only deliverByBinding an
     * implementation must provide.
     */
    ImDeliveryResultDTO deliverByBinding(String bindingId, String doraUserName, String messageType, String content);

    /**
     * 默认忽略 artifacts 与 attachments，转交给基础重载。
     */
    default ImDeliveryResultDTO deliverByBinding(String bindingId,
                                                 String doraUserName,
                                                 String messageType,
                                                 String content,
                                                 List<String> artifacts,
                                                 List<String> attachments) {
        return deliverByBinding(bindingId, doraUserName, messageType, content);
    }

    /**
     * 默认忽略 threadId，转交给不带 threadId 的重载。
     */
    default ImDeliveryResultDTO deliverByBinding(String bindingId,
                                                 String doraUserName,
                                                 String messageType,
                                                 String content,
                                                 String threadId,
                                                 List<String> artifacts,
                                                 List<String> attachments) {
        // Overriding only the six-argument overload still loses threadId, because this default
        // never passes it on.
        return deliverByBinding(bindingId, doraUserName, messageType, content, artifacts, attachments);
    }

    ImFeishuUsersResultDTO getConfiguredFeishuUsers();

    ImDingtalkUsersResultDTO getConfiguredDingtalkUsers();

    ImTeamsUsersResultDTO getTeamsUsers(ImTeamsUsersRequestDTO request);

    /**
     * matchTeamsUsers has the same parameters and result type as ImTeamsUserMatchService.match.
     */
    ImTeamsUserMatchResultDTO matchTeamsUsers(ImTeamsUserMatchRequestDTO request, UserAuthority authority);

    ImUsersByMobileResultDTO getUsersByMobile(ImUsersByMobileRequestDTO request);

}

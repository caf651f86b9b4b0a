/*
 * Looks up IM users by mobile number for the Feishu channel only. getUsersByMobile validates the
 * request, passes the trimmed app credentials and mobile to an ImFeishuUserClient, and copies
 * status, statusCode and data from its result into the response DTO. Every validation failure is
 * an IllegalArgumentException.
 */
package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import com.solberix.plugin.dora.im.service.dto.ImFeishuUsersResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileRequestDTO;
import com.solberix.plugin.dora.im.service.dto.ImUsersByMobileResultDTO;

@AutoBind
public class FineImUsersByMobileClient implements ImUsersByMobileClient {

    private final ImFeishuUserClient feishuUserClient;

    public FineImUsersByMobileClient() {
        // The Feishu client is fetched from ConversationContext when this object is constructed,
        // so that bean must be available at that point.
        this(ConversationContext.getBean(ImFeishuUserClient.class));
    }

    FineImUsersByMobileClient(ImFeishuUserClient feishuUserClient) {
        this.feishuUserClient = feishuUserClient;
    }

    @Override
    public ImUsersByMobileResultDTO getUsersByMobile(ImUsersByMobileRequestDTO request) {
        if (request == null) {
            throw new IllegalArgumentException("按手机号查询 IM 用户请求不能为空");
        }
        // Checks run in a fixed order (channel type, FEISHU match, mobile, credentials, appId,
        // appSecret), and the first failure is the one reported.
        String channelType = requireText(request.getChannelType(), "channelType can not be blank");
        if (ImChannelType.fromValue(channelType) != ImChannelType.FEISHU) {
            throw new IllegalArgumentException("按手机号查询仅支持 FEISHU 渠道");
        }
        String mobile = requireText(request.getMobile(), "mobile can not be blank");
        ImChannelCredentialDTO credentials = request.getCredentials();
        if (credentials == null) {
            throw new IllegalArgumentException("credentials 不能为空");
        }
        // Exceptions from the Feishu client are not caught here and reach the caller unchanged.
        ImFeishuUsersResultDTO result = feishuUserClient.getUsersByMobile(
                requireText(credentials.getAppId(), "appId can not be blank"),
                requireText(credentials.getAppSecret(), "appSecret can not be blank"),
                mobile
        );
        return ImUsersByMobileResultDTO.builder()
                .status(result.getStatus())
                .statusCode(result.getStatusCode())
                .data(result.getData())
                .build();
    }

    /**
     * Null or whitespace-only input throws with the given message; otherwise the trimmed value is
     * returned.
     */
    private String requireText(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }
}

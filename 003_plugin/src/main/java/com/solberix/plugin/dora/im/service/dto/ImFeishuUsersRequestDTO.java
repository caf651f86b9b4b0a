package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

/**
 * Holds the Feishu app credentials used to list the users visible to the app.
 */
@Builder
@Data
public class ImFeishuUsersRequestDTO {
    private String appId;
    private String appSecret;
}

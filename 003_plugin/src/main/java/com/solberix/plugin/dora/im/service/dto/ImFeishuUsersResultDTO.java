/*
 * Result of a Feishu user query: status, status code and the returned data map.
 */
package com.solberix.plugin.dora.im.service.dto;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImFeishuUsersResultDTO {
    private String status;
    private String statusCode;
    private Map<String, Object> data;
}

/*
 * Result of a user lookup by mobile: status, status code and data map.
 */
package com.solberix.plugin.dora.im.service.dto;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImUsersByMobileResultDTO {
    private String status;
    private String statusCode;
    private Map<String, Object> data;
}

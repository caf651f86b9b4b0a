/*
 * Carries a tenant, app credentials, page size and user filter flags for a user listing request;
 * Lombok generates a builder, accessors and both constructors.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImTeamsUsersRequestDTO {
    private String tenantId;
    private String appId;
    private String appSecret;
    private Integer pageSize;
    /**
     * Boxed, so null can stand apart from false.
     */
    private Boolean includeDisabled;
    private Boolean includeGuests;
}

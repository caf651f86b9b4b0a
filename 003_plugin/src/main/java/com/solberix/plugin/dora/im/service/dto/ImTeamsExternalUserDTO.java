/*
 * Holds a Teams external user's profile fields together with an untyped raw map, and Lombok adds
 * accessors, a builder, and no-arg and all-args constructors.
 */
package com.solberix.plugin.dora.im.service.dto;

import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Teams 外部用户信息 DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImTeamsExternalUserDTO {
    private String externalIdentity;
    private String identitySource;
    private String userPrincipalName;
    private String mail;
    private String mobilePhone;
    private String displayName;
    private String givenName;
    private String surname;
    /**
     * Boxed Boolean, so null is possible besides true and false.
     */
    private Boolean accountEnabled;
    private String userType;
    private Map<String, Object> raw;
}

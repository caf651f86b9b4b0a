package com.solberix.plugin.dora.auth.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Dora 用户 DTO。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraUserDTO {
    private String id;
    private String username;
    private String realName;
    /**
     * Only read when a user is created; never filled when a user is returned.
     */
    private String password;
    private String email;
    private String mobile;
    private String userType;
    /**
     * Primitive, so it is false when the builder omits it.
     */
    private boolean enabled;
}

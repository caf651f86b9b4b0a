package com.solberix.plugin.dora.auth.controller.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Saves a custom role; the role type is not taken from the request.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraAuthRoleSaveRequest {
    private String id;
    private String roleCode;
    private String roleName;
    private String description;
    private boolean enabled;
}

/*
 * Lombok request body with the target user id and the new plaintext password; this class checks
 * neither field.
 */
package com.solberix.plugin.dora.auth.controller.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraUserResetPasswordRequest {
    private String userId;
    /** 新密码（明文） */
    private String password;
}

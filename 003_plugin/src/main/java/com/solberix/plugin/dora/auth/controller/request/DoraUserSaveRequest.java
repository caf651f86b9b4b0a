/*
 * Lombok request body for saving a user; toDTO hands it to the service layer as a DoraUserDTO
 * built through that class's builder.
 */
package com.solberix.plugin.dora.auth.controller.request;

import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraUserSaveRequest {
    private String id;
    private String username;
    private String realName;
    private String password;
    private String email;
    private String mobile;
    private String userType;
    /**
     * A primitive, so a JSON body without enabled arrives as false, and toDTO passes that false
     * on.
     */
    private boolean enabled;

    /**
     * Copies every field one to one into a service DTO.
     */
    public DoraUserDTO toDTO() {
        // A fresh builder runs on each call, so every call returns a new DTO; the password goes
        // across exactly as given.
        return DoraUserDTO.builder()
                .id(id)
                .username(username)
                .realName(realName)
                .password(password)
                .email(email)
                .mobile(mobile)
                .userType(userType)
                .enabled(enabled)
                .build();
    }
}

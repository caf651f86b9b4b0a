/*
 * Login request to the FR connection named by frConnId.
 */
package com.solberix.plugin.dora.controller.dto;

import lombok.Data;

import javax.validation.constraints.NotBlank;

@Data
public class FRLoginRequest {
    /**
     * Each field here fails validation when null, empty or whitespace only.
     */
    @NotBlank(message = "frConnId cannot be empty")
    private String frConnId;
    @NotBlank(message = "username cannot be empty")
    private String username;
    @NotBlank(message = "password cannot be empty")
    private String password;
}

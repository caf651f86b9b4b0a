/*
 * Login result body; expiresAt is a primitive long, so it defaults to zero.
 */
package com.solberix.plugin.dora.controller.dto;

import lombok.Data;

@Data
public class FRLoginResponse {
    private String frConnId;
    private String frUsername;
    private long expiresAt;
}

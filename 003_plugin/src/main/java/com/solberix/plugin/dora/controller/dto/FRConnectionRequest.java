/*
 * Request body for an FR connection; cspHint is optional and not validated.
 */
package com.solberix.plugin.dora.controller.dto;

import lombok.Data;

import javax.validation.constraints.NotBlank;

@Data
public class FRConnectionRequest {
    /**
     * Bean validation rejects null, empty or whitespace-only values.
     */
    @NotBlank(message = "name cannot be empty")
    private String name;
    @NotBlank(message = "baseUrl cannot be empty")
    private String baseUrl;
    private String cspHint;
}

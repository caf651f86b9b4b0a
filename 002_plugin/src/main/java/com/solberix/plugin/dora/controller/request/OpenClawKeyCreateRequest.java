package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import java.util.List;

import javax.validation.constraints.NotBlank;

/**
 * Body of creating an OpenClaw key: its name, permissions and lifetime.
 */
@Data
public class OpenClawKeyCreateRequest {
    @NotBlank(message = "name cannot be empty")
    private String name;
    private List<String> permissionCodes;
    /**
     * Lifetime as the key service takes it; null means the key does not expire.
     */
    private Long expiresIn;
}

/*
 * Carries the Java IM service endpoint for gateway configuration, required to be non-blank and
 * read back trimmed by its normalized getter.
 */
package com.solberix.plugin.dora.im.controller.request;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 网关配置请求，维护 Java IM 服务的地址配置。
 */
@Data
public class ImJavaGatewayConfigRequest {

    @NotBlank(message = "javaImEndpoint can not be blank")
    private String javaImEndpoint;

    public String getNormalizedJavaImEndpoint() {
        return javaImEndpoint == null ? null : javaImEndpoint.trim();
    }
}

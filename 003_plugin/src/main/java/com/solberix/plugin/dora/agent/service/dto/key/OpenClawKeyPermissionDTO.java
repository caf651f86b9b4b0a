/*
 * Describes one grantable API permission by its code, with the HTTP method and path pattern it
 * covers.
 */
package com.solberix.plugin.dora.agent.service.dto.key;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 可授予 OpenClaw key 的一项接口权限：权限编码、本地化描述、请求方法与路径模式。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OpenClawKeyPermissionDTO {

    private String permissionCode;

    private String description;

    private String method;

    private String pathPattern;
}

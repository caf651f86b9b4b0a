package com.solberix.plugin.dora.auth.service.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 权限配置项 DTO（包含权限类型和范围条目）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraDeveloperPermissionConfigDTO {

    /**
     * 权限类型
     */
    private String resourceType;

    /**
     * 范围条目列表
     */
    private List<DoraScopeEntryDTO> entries;
}

/*
 * A Lombok data holder pairing a user id with a list of developer permission configurations; an
 * unset list stays null.
 */
package com.solberix.plugin.dora.auth.service.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户开发者权限详情：每个资源类型一项。
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DoraUserScopePermissionDetailDTO {
    private String userId;
    private List<DoraDeveloperPermissionConfigDTO> items;
}

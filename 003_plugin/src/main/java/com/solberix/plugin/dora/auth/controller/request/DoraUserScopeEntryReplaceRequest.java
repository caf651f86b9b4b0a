/*
 * Lombok request body replacing one user's scope entries for one resource type; entries are
 * DoraScopeEntryItemRequest items held as given.
 */
package com.solberix.plugin.dora.auth.controller.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraUserScopeEntryReplaceRequest {
    /** 目标用户 id */
    private String userId;

    /** 资源类型 */
    private String resourceType;

    /** 范围条目列表 */
    private List<DoraScopeEntryItemRequest> entries;
}

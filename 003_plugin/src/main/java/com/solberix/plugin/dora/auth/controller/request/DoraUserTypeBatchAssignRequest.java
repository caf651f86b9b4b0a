/*
 * Carries a batch of user ids with a source and a target user type, both plain strings rather than
 * enums.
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
public class DoraUserTypeBatchAssignRequest {

    /** 源用户类型 */
    private String sourceUserType;

    /** 目标用户类型 */
    private String targetUserType;

    /** 用户 id 列表 */
    private List<String> userIds;
}

/*
 * Carries one entry for an agent reachability list: a principal, identified by type and id, and
 * the authorization effect applied to it.
 */
package com.solberix.plugin.dora.auth.controller.request;

import com.solberix.plugin.dora.auth.enums.DoraAuthEffect;
import com.solberix.plugin.dora.auth.enums.DoraPrincipalType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode, toString, both constructors and a builder for
 * these private fields.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DoraAgentReachabilityEntryRequest {

    /** 主体类型 */
    private DoraPrincipalType principalType;

    /** 与 principalType 对应的主键（如 roleId、userId） */
    private String principalId;

    /** 授权效果 */
    private DoraAuthEffect effect;
}

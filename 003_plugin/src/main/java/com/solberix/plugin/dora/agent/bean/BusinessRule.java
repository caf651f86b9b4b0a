/*
 * Plain builder-style value pairing a rule id with its instruction text; it has no entity mapping.
 */
package com.solberix.plugin.dora.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 问数时生效的一条业务规则：规则 id 与给模型的规则说明。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessRule {

    private String id;

    /** 规则说明 */
    private String instruction;
}

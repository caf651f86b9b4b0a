/*
 * Lombok supplies accessors, a builder and constructors; both counts are boxed Integers, and
 * lastUpdated is text.
 */
package com.solberix.plugin.dora.agent.service.dto.memory;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of clearing user memories.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserMemoryClearDTO {

    private Integer clearedAgentCount;
    private Integer clearedFactCount;
    private String lastUpdated;
}

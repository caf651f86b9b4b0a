/*
 * Value bean pairing a provider ID with a model ID under it; Lombok generates accessors, equality
 * and both constructors.
 */
package com.solberix.plugin.dora.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AgentModelConfig {
    /**
     * providerId 为模型供应商 ID
     */
    private String providerId;

    /**
     * modelId 为当前供应商下具体模型 ID
     */
    private String modelId;
}

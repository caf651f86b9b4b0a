/*
 * Lightweight carrier for the id, name and type that AgentArtifact.toRef copies, with Lombok
 * generating accessors, equality and a builder.
 */
package com.solberix.plugin.dora.agent.core.artifact;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 产物的引用：只含标识信息，不含内容，可随技能结果下发。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentArtifactRef {
    private String id;
    private String name;
    private String type;
}

/*
 * Carries a datasource's display name, node type, analysis type and engine type as a Lombok bean
 * with accessors, constructors and a builder.
 */
package com.solberix.plugin.dora.agent.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AgentDatasourceSnapshot {
    private String displayName;
    private String nodeType;
    private Integer analysisType;
    private String engineType;
}

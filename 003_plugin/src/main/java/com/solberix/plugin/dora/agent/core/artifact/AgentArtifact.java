package com.solberix.plugin.dora.agent.core.artifact;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 智能体运行中产出的一个产物（如报告、文件）及其内容。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentArtifact {
    private String id;
    private String name;
    private String type;
    private Object content;

    /**
     * The reference carries the identifying fields only, never the content.
     */
    public AgentArtifactRef toRef() {
        return new AgentArtifactRef(id, name, type);
    }
}

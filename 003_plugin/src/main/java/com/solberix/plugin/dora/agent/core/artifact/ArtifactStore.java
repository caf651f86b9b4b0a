package com.solberix.plugin.dora.agent.core.artifact;

import java.util.List;

/**
 * 产物存储：会话级或单次运行级。
 */
public interface ArtifactStore {

    /**
     * Stores the artifact under its id, replacing any artifact with the same id.
     */
    void put(AgentArtifact artifact);

    /**
     * Null when no artifact has the id.
     */
    AgentArtifact get(String artifactId);

    /**
     * References of all stored artifacts, in insertion order; never null.
     */
    List<AgentArtifactRef> listRefs();
}

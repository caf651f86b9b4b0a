/*
 * Keeps artifacts in a synchronized map keyed by id that preserves insertion order, so listRefs
 * returns references in the order the ids were first put. Each call builds a fresh list.
 */
package com.solberix.plugin.dora.agent.core.artifact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 内存中的产物存储，随会话或运行对象存活。线程安全。
 */
public class InMemoryArtifactStore implements ArtifactStore {

    /**
     * LinkedHashMap keeps insertion order, and putting an id that already exists replaces the
     * value but keeps its original position.
     */
    private final Map<String, AgentArtifact> artifacts = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void put(AgentArtifact artifact) {
        // Artifacts without an id are dropped silently, because they would need a null map key.
        if (artifact == null || artifact.getId() == null) {
            return;
        }
        artifacts.put(artifact.getId(), artifact);
    }

    @Override
    public AgentArtifact get(String artifactId) {
        return artifactId == null ? null : artifacts.get(artifactId);
    }

    @Override
    public List<AgentArtifactRef> listRefs() {
        // Iterating a view of a synchronized map needs a lock on the map itself. Without it, a
        // concurrent put could break the loop with ConcurrentModificationException.
        synchronized (artifacts) {
            List<AgentArtifactRef> refs = new ArrayList<>(artifacts.size());
            for (AgentArtifact artifact : artifacts.values()) {
                refs.add(artifact.toRef());
            }
            return refs;
        }
    }
}

/*
 * Merges streamed fragments into one node per id and keeps the raw fragments until markCompleted
 * is called. accept takes each chunk in turn. After completion, getOriginDataCache returns the
 * merged nodes instead of the raw chunks. Methods that touch state are synchronized, and the
 * volatile flag lets isCompleted read without locking.
 */
package com.solberix.plugin.dora.agent.core.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates AgentChatMessageData fragments into nodes.
 * Keyed by {@code id}; merges content from multiple chunks.
 */
@Deprecated
public class AgentChatMessageTreeAssembler {
    /**
     * Insertion order means getNodes lists nodes in the order their first chunk arrived.
     */
    private final Map<String, AgentChatMessageData> nodeIndex = new LinkedHashMap<>();

    private final List<AgentChatMessageData> originDataCache = new ArrayList<>();

    private volatile boolean completed = false;

    /**
     * Accept a fragment and merge it into the appropriate node.
     */
    public synchronized void accept(AgentChatMessageData chunk) {
        if (chunk == null || chunk.getId() == null) return;

        // Every accepted chunk is stored, merged ones too, so getOriginDataCache can return the
        // exact arrival sequence before completion.
        originDataCache.add(chunk);

        String id = chunk.getId();
        AgentChatMessageData existing = nodeIndex.get(id);

        if (existing != null) {
            mergeChunk(existing, chunk);
        } else {
            // Create a new node from this chunk
            AgentChatMessageData node = AgentChatMessageData.builder()
                    .id(chunk.getId())
                    .queryId(chunk.getQueryId())
                    .parentId(chunk.getParentId())
                    .type(chunk.getType())
                    .name(chunk.getName())
                    .status(chunk.getStatus())
                    .cost(chunk.getCost())
                    .skillType(chunk.getSkillType())
                    .content(chunk.getContent() == null ? "" : chunk.getContent())
                    .build();
            // The node is a new object, so later merges change it and leave the caller's first
            // chunk untouched.
            nodeIndex.put(id, node);
        }
    }

    private void mergeChunk(AgentChatMessageData existing, AgentChatMessageData chunk) {
        // Concatenate content strings
        if (chunk.getContent() != null && !chunk.getContent().isEmpty()) {
            // Content "Hel" followed by a chunk holding "lo" gives "Hello". Other fields are
            // overwritten only by non-null values, and queryId, parentId and type keep the first
            // chunk's values.
            String merged = (existing.getContent() == null ? "" : existing.getContent())
                    + chunk.getContent();
            existing.setContent(merged);
        }
        // Update status (latest status wins)
        if (chunk.getStatus() != null) {
            existing.setStatus(chunk.getStatus());
        }
        // Update name if provided
        if (chunk.getName() != null) {
            existing.setName(chunk.getName());
        }
        // Update cost if provided
        if (chunk.getCost() != null) {
            existing.setCost(chunk.getCost());
        }
        // Update skillType if provided
        if (chunk.getSkillType() != null) {
            existing.setSkillType(chunk.getSkillType());
        }
    }

    public synchronized void markCompleted() {
        this.completed = true;
        // This drops the raw chunks, so getOriginDataCache now returns the merged nodes instead.
        this.originDataCache.clear();
    }

    public synchronized List<AgentChatMessageData> getNodes() {
        return new ArrayList<>(nodeIndex.values());
    }

    public synchronized List<AgentChatMessageData> getOriginDataCache() {
        if (isCompleted()) {
            return getNodes();
        } else {
            return new ArrayList<>(this.originDataCache);
        }
    }

    public boolean isCompleted() {
        return this.completed;
    }
}

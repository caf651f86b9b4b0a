/*
 * Gives one skill execution a private working map of shared variables. The map starts as a
 * snapshot of the agent's runtime context, or of a given map. Lookups fall back to the agent's
 * live runtime context for keys the skill has not set. The sync methods then write the skill's
 * variables back into an agent context.
 */
package com.solberix.plugin.dora.agent.core.session;

import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FineSkillContext implements SkillContext {

    private final String id;

    private final Map<String, Object> sharedVariables;

    private final AgentContext agentContext;

    /**
     * Uses a random UUID as the ID and snapshots agentContext's runtime map, so agentContext must
     * not be null here.
     */
    public FineSkillContext(AgentContext agentContext) {
        this(UUID.randomUUID().toString(), agentContext, null);
    }

    public FineSkillContext(String id, AgentContext agentContext, Map<String, Object> agentSharedVariables) {
        this.id = id;
        this.agentContext = agentContext;
        // Copying means that writes made through putShared stay private until a sync method is
        // called, and later changes to the source map are not seen by this context.
        this.sharedVariables = agentSharedVariables == null
                ? new HashMap<>(agentContext.getRuntimeContext())
                : new HashMap<>(agentSharedVariables);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public AgentContext getAgentContext() {
        return agentContext;
    }

    @Override
    public Map<String, Object> getSharedVariables() {
        return sharedVariables;
    }

    @Override
    public void putShared(String skillKey, Object skillValue) {
        if (skillKey != null) {
            sharedVariables.put(skillKey, skillValue);
        }
    }

    @Override
    public void removeShared(String skillKey) {
        if (skillKey != null) {
            sharedVariables.remove(skillKey);
        }
    }

    /**
     * A key that is present locally wins even when its value is null. Only absent keys fall
     * through to the agent's current runtime context, which may hold values added after the
     * snapshot was taken.
     */
    @Override
    public <T> T getShared(String skillKey) {
        if (sharedVariables.containsKey(skillKey)) {
            return (T) sharedVariables.get(skillKey);
        }
        if (agentContext == null) {
            return null;
        }
        return agentContext.getRuntimeContext(skillKey);
    }

    @Override
    public FineAgentSseEmitter getSseEmitter() {
        if (agentContext == null) {
            return null;
        }
        return agentContext.getSseEmitter();
    }

    /**
     * Copies every local entry over the agent's runtime map. It only adds or overwrites, so keys
     * removed with removeShared are not removed from the agent.
     */
    public void syncToAgentContext() {
        if (agentContext == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : sharedVariables.entrySet()) {
            agentContext.putRuntimeContext(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Same merge as above, but into the given context, which lets the results be written to
     * another agent.
     */
    public void syncToAgentContext(AgentContext destinationAgentContext) {
        if (destinationAgentContext == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : sharedVariables.entrySet()) {
            destinationAgentContext.putRuntimeContext(entry.getKey(), entry.getValue());
        }
    }
}

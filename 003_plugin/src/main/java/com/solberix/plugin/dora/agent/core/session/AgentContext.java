package com.solberix.plugin.dora.agent.core.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.core.UserProfile;
import com.solberix.plugin.dora.agent.core.artifact.AgentArtifact;
import com.solberix.plugin.dora.agent.core.artifact.AgentArtifactRef;
import com.solberix.plugin.dora.agent.core.artifact.ArtifactStore;
import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;
import com.solberix.plugin.dora.agent.core.monitor.MonitorContext;
import com.solberix.plugin.dora.agent.core.skill.Skill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * AgentContext is the fact layer of the agent runtime.
 *
 * <ol>
 *   <li>{@link AgentSession}: long-lived user, LLM, session state and artifact store.</li>
 *   <li>{@link AgentContext}: one run, current step, runtime working memory and runtime artifacts.</li>
 * </ol>
 *
 */
public interface AgentContext {

    // =========================================================
    // Runtime identity and framework-owned state
    // =========================================================

    String getAgentId();

    @Deprecated
    String getPersona();

    AgentSession getSession();

    @Deprecated
    List<SkillResult> getSkillResults();

    @Deprecated
    void addSkillResult(SkillResult result);

    /**
     * Framework-owned runtime context.
     *
     * <p>This map may contain runtime-only objects such as SSE emitters.</p>
     */
    Map<String, Object> getRuntimeContext();

    /**
     * Framework keys for this map are listed in AgentRuntimeContextKeys.
     */
    void putRuntimeContext(String key, Object value);

    <T> T getRuntimeContext(String key);

    /**
     * @deprecated Use {@link #getRuntimeContext()} instead.
     */
    @Deprecated
    default Map<String, Object> getWorkingMemory() {
        // The working-memory methods forward to the runtime-context ones, so both names read and
        // write the same map.
        return getRuntimeContext();
    }

    /**
     * @deprecated Use {@link #putRuntimeContext(String, Object)} instead.
     */
    @Deprecated
    default void putWorkingMemory(String key, Object value) {
        putRuntimeContext(key, value);
    }

    /**
     * @deprecated Use {@link #getRuntimeContext(String)} instead.
     */
    @Deprecated
    default <T> T getWorkingMemory(String key) {
        return getRuntimeContext(key);
    }

    @Deprecated
    List<Skill> getSkills();

    @Deprecated
    AgentTurn getCurrentTurn();

    @Deprecated
    void setCurrentTurn(AgentTurn turn);

    @Deprecated
    UserProfile getUserProfile();

    @Deprecated
    FineAgentSseEmitter getSseEmitter();

    @Deprecated
    ArtifactStore getRunArtifactStore();

    /**
     * Set by MonitorLogCollector.start. A value already present is reused rather than replaced.
     */
    MonitorContext getMonitorContext();

    void setMonitorContext(MonitorContext monitorContext);

    /**
     * These session-derived getters return null rather than throw when there is no session.
     */
    default String getUserId() {
        AgentSession session = getSession();
        return session == null ? null : session.getUserId();
    }

    /**
     * Current user authority taken from the session.
     */
    default UserAuthority getUserAuthority() {
        AgentSession session = getSession();
        return session == null ? null : session.getUserAuthority();
    }

    /**
     * Uses the session's getSessionId, not getId.
     */
    default String getSessionId() {
        AgentSession session = getSession();
        return session == null ? null : session.getSessionId();
    }

    /**
     * Session conversation messages.
     */
    @Deprecated
    default List<AgentMessage> getMessages() {
        AgentSession session = getSession();
        // Empty list when there is no session.
        return session == null ? Collections.emptyList() : session.getMessages();
    }

    @Deprecated
    default void addMessage(AgentMessage message) {
        // Without a session the message is dropped silently.
        AgentSession session = getSession();
        if (session != null) {
            session.addMessage(message);
        }
    }

    /**
     * Looks the artifact up in the run artifact store first, then in the session.
     */
    @Deprecated
    default AgentArtifact findArtifact(String artifactId) {
        // The run store wins when both stores hold the id. A miss there falls through to the
        // session.
        ArtifactStore runArtifactStore = getRunArtifactStore();
        if (runArtifactStore != null) {
            AgentArtifact runArtifact = runArtifactStore.get(artifactId);
            if (runArtifact != null) {
                return runArtifact;
            }
        }
        AgentSession session = getSession();
        return session == null ? null : session.getArtifact(artifactId);
    }

    /**
     * Session artifact refs followed by run artifact refs.
     */
    @Deprecated
    default List<AgentArtifactRef> getVisibleArtifactRefs() {
        // Builds a new list on each call, with session refs first and then run refs, and no
        // de-duplication. Changing the list leaves both stores untouched.
        List<AgentArtifactRef> refs = new ArrayList<>();
        AgentSession session = getSession();
        if (session != null) {
            refs.addAll(session.getArtifactRefs());
        }
        ArtifactStore runArtifactStore = getRunArtifactStore();
        if (runArtifactStore != null) {
            refs.addAll(runArtifactStore.listRefs());
        }
        return refs;
    }
}

/*
 * Holds the state of a single agent run, including its session, skills, user profile, persona,
 * artifact store, skill results and a string-keyed runtime map. Skill code can read and write this
 * state while the run is under way. The constructors fix most fields. The current turn and the
 * monitor context are the only fields assigned afterwards, through their setters. The runtime map
 * is a ConcurrentHashMap, so it can be shared across threads, but it rejects null keys and null
 * values.
 */
package com.solberix.plugin.dora.agent.core.session;

import com.solberix.plugin.dora.agent.core.UserProfile;
import com.solberix.plugin.dora.agent.core.artifact.ArtifactStore;
import com.solberix.plugin.dora.agent.core.artifact.InMemoryArtifactStore;
import com.solberix.plugin.dora.agent.core.message.FineAgentSseEmitter;
import com.solberix.plugin.dora.agent.core.monitor.MonitorContext;
import com.solberix.plugin.dora.agent.core.skill.Skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FineAgentContext implements AgentContext {

    /**
     * Agent ID
     */
    private final String agentId;

    /**
     * 会话
     */
    private final AgentSession session;

    /**
     * 当前轮次产物存储
     */
    private final ArtifactStore runArtifactStore;

    /**
     * 技能
     */
    private final List<Skill> skills;

    /**
     * 用户画像
     */
    private final UserProfile userProfile;

    /**
     * 技能结果
     */
    private final List<SkillResult> skillResults;

    /**
     * 运行时共享状态
     */
    private final Map<String, Object> runtimeContext;

    /**
     * 当前 Agent 轮次
     */
    private AgentTurn currentTurn;

    /**
     * 监控上下文
     */
    private MonitorContext monitorContext;

    /**
     * Agent 人设（可为空）
     */
    private final String persona;

    /**
     * SSE 输出通道
     */
    @Deprecated
    private final FineAgentSseEmitter fineAgentSseEmitter;

    /**
     * Convenience form that starts with an empty runtime map, an empty result list and a new
     * InMemoryArtifactStore.
     */
    public FineAgentContext(String agentId, AgentSession session, List<Skill> skills,
                            UserProfile userProfile, String persona, FineAgentSseEmitter fineAgentSseEmitter) {
        this(agentId, session, skills, userProfile, new HashMap<>(), new ArrayList<>(), persona,
                new InMemoryArtifactStore(), fineAgentSseEmitter);
    }

    /**
     * Each null argument among skills, runtimeContext, skillResults and runArtifactStore is
     * replaced by an empty default, so the getters for these four never return null.
     */
    public FineAgentContext(String agentId, AgentSession session, List<Skill> skills, UserProfile userProfile,
                            Map<String, Object> runtimeContext, List<SkillResult> skillResults,
                            String persona, ArtifactStore runArtifactStore, FineAgentSseEmitter fineAgentSseEmitter) {
        this.agentId = agentId;
        this.session = session;
        // The skills list is copied, so changes the caller later makes to its own list are not
        // seen here.
        this.skills = skills == null ? new ArrayList<>() : new ArrayList<>(skills);
        this.userProfile = userProfile;
        // The runtime map is always copied into a new ConcurrentHashMap, and that copy throws
        // NullPointerException if the given map holds a null key or value.
        this.runtimeContext = runtimeContext == null ? new ConcurrentHashMap<>() : new ConcurrentHashMap<>(runtimeContext);
        // Unlike skills, the result list is kept by reference, so a caller that passes its own
        // list sees every addSkillResult on it.
        this.skillResults = skillResults == null ? new ArrayList<>() : skillResults;
        this.persona = persona;
        this.runArtifactStore = runArtifactStore == null ? new InMemoryArtifactStore() : runArtifactStore;
        this.fineAgentSseEmitter = fineAgentSseEmitter;
    }

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public List<SkillResult> getSkillResults() {
        return skillResults;
    }

    @Override
    public void addSkillResult(SkillResult skillResult) {
        // Null results are silently dropped, so the list never holds null entries that were added
        // through this method.
        if (skillResult != null) {
            this.skillResults.add(skillResult);
        }
    }

    @Override
    public Map<String, Object> getRuntimeContext() {
        return runtimeContext;
    }

    @Override
    public void putRuntimeContext(String runtimeKey, Object value) {
        // Null keys are ignored here, but a null value still reaches ConcurrentHashMap.put, which
        // throws NullPointerException.
        if (runtimeKey != null) {
            runtimeContext.put(runtimeKey, value);
        }
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
     * assigns the result; a missing key returns null.
     */
    @Override
    public <T> T getRuntimeContext(String runtimeKey) {
        return (T) runtimeContext.get(runtimeKey);
    }

    @Override
    @Deprecated
    public FineAgentSseEmitter getSseEmitter() {
        return fineAgentSseEmitter;
    }

    @Override
    public ArtifactStore getRunArtifactStore() {
        return runArtifactStore;
    }

    @Override
    public AgentSession getSession() {
        return session;
    }

    @Override
    public List<Skill> getSkills() {
        return skills;
    }

    @Override
    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * Returns null until setCurrentTurn has been called; getMonitorContext likewise returns null
     * until setMonitorContext has been called.
     */
    @Override
    public AgentTurn getCurrentTurn() {
        return currentTurn;
    }

    @Override
    public MonitorContext getMonitorContext() {
        return monitorContext;
    }

    @Override
    public String getPersona() {
        return persona;
    }

    /**
     * Returns the same emitter as getSseEmitter.
     */
    @Deprecated
    public FineAgentSseEmitter getFineAgentSseEmitter() {
        return fineAgentSseEmitter;
    }

    @Override
    public void setCurrentTurn(AgentTurn currentTurn) {
        this.currentTurn = currentTurn;
    }

    @Override
    public void setMonitorContext(MonitorContext monitorContext) {
        this.monitorContext = monitorContext;
    }
}

/*
 * Describes the long-lived state of one conversation. That state covers two identifiers (getId and
 * getSessionId), a name, and the owning agent. It also holds the user's authority, id, name and
 * locale, plus preferences, a turn counter, and creation and last-active times. It keeps LLM
 * client settings, agent instances registered by id, and an artifact store. AgentContext reaches
 * the user, session id, messages and artifacts through getSession, so each run sees this state
 * through its context. touch updates the time returned by getLastActiveAt.
 */
package com.solberix.plugin.dora.agent.core.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.artifact.AgentArtifact;
import com.solberix.plugin.dora.agent.core.artifact.AgentArtifactRef;
import com.solberix.plugin.dora.agent.core.artifact.ArtifactStore;
import com.solberix.plugin.dora.agent.core.llm.DoraLLmGateway;
import com.solberix.plugin.dora.agent.core.message.AgentChatMessageData;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 智能体的会话
 * 整个会话周期内，持续记录用户的信息+对话消息+后续的各种功能
 */
public interface AgentSession {
    
    /**
     * 会话唯一标识
     */
    String getId();

    /**
     * 会话别名
     */
    String getSessionId();
    /**
     * 会话名字
     */
    String getName();

    /**
     * 会话归属的智能体
     */
    String getAgentId();

    /**
     * 设置会话归属的智能体ID
     */
    void setAgentId(String agentId);

    /**
     * Pairs with getName to rename the session.
     */
    void setName(String name);
    
    // ========== 用户相关 ==========

    /**
     * 用户权限
     */
    UserAuthority getUserAuthority();
    
    /**
     * 用户ID
     */
    String getUserId();
    
    /**
     * 用户名
     */
    String getUserName();

    /**
     * 用户画像
     */
    @Deprecated
    String getUserProfile();

    /**
     * 更新用户画像
     */
    @Deprecated
    void setUserProfile(String profile);
    
    // ========== 会话级 messages ==========

    /**
     * 会话级全局消息历史。
     */
    @Deprecated
    List<AgentMessage> getMessages();

    /**
     * 追加会话级消息。
     */
    @Deprecated
    void addMessage(AgentMessage message);
    
    // ========== 状态 ==========
    
    /**
     * 用户偏好
     */
    Map<String, Object> getPreferences();
    
    /**
     * 当前轮次
     */
    int getCurrentTurn();
    
    /**
     * 创建时间
     */
    Long getCreatedAt();
    
    /**
     * 最后活跃时间
     */
    Long getLastActiveAt();
    
    /**
     * 更新最后活跃时间
     */
    void touch();

    // ========== LLM Gateway ==========
    
    /**
     * LLM调用网关
     */
    @Deprecated
    DoraLLmGateway getLlmGateway();

    /**
     * LLM client settings for this session, replaced through setLlmConfig.
     */
    LLMClientConfig getLlmConfig();

    void setLlmConfig(LLMClientConfig config);


    /**
     * 拿到指定agentId的agent实例
     */
    Agent getAgent(String agentId);
    
    /**
     * 添加指定agentId的agent实例到当前会话中
     */
    void addAgent(String agentId, Agent agent);

    /**
     * Chat history is recorded per query through these four methods, which share query ids as
     * their key.
     */
    @Deprecated
    void addChatHistory(AgentChatMessageData agentChatMessageData);

    @Deprecated
    void markChatHistoryCompleted(String queryId);

    @Deprecated
    List<AgentChatMessageData> getPendingChatHistory(String queryId);

    /**
     * The LinkedHashMap return type means callers iterate entries in insertion order.
     */
    @Deprecated
    LinkedHashMap<String, List<AgentChatMessageData>> getChatHistory();

    /**
     * 存储每次查询的资源引用
     */
    @Deprecated
    void putQueryResourceReferences(String queryId, List<QueryResourceReference> references);

    /**
     * 获取指定查询的资源引用
     */
    @Deprecated
    List<QueryResourceReference> getQueryResourceReferences(String queryId);

    /**
     * 获取所有查询的资源引用
     */
    @Deprecated
    Map<String, List<QueryResourceReference>> getAllQueryResourceReferences();

    // ========== Artifact Store ==========

    ArtifactStore getArtifactStore();

    /**
     * Without an artifact store this returns an empty list, not null.
     * AgentContext.getVisibleArtifactRefs relies on that when it calls addAll on the result.
     */
    default List<AgentArtifactRef> getArtifactRefs() {
        ArtifactStore artifactStore = getArtifactStore();
        return artifactStore == null ? Collections.emptyList() : artifactStore.listRefs();
    }

    /**
     * Returns null when there is no store or the store holds no artifact with that id.
     * AgentContext.findArtifact falls back to this lookup after checking the run artifact store.
     */
    default AgentArtifact getArtifact(String artifactId) {
        ArtifactStore artifactStore = getArtifactStore();
        return artifactStore == null ? null : artifactStore.get(artifactId);
    }

    // ========== 语言设置相关 ==========

    /**
     * 获取语言
     */
    Locale getUserLocale();

    /**
     * 设置语言
     */
    void setUserLocale(Locale userLocale);

    /**
     * 工具中文名和英文名映射
     * en-translatedName : cn-originaleName
     */
    Map<String, String> getToolTranslatedName();

    /**
     * Callback pair that receives a session at its start and at its end.
     */
    public interface SessionListener {
        void onSessionStart(AgentSession session);
        void onSessionEnd(AgentSession session);
    }
}

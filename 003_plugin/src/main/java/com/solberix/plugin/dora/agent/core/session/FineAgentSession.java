/*
 * Holds the shared state of one agent conversation: user identity, registered agents, the flat
 * message list with a user-turn counter, preferences, tool name translations, per-query resource
 * references, an artifact store, lifecycle listeners and per-query chat message trees.
 * Step-by-step chat records enter through addChatHistory, which routes each one by queryId to an
 * assembler created on first sight and remembered in queryIdOrder. markChatHistoryCompleted closes
 * an assembler; from then on getChatHistory exposes its nodes and getPendingChatHistory returns
 * nothing for it. Several getters lazily recreate collections that a setter or the all-args
 * constructor may have left null, and resource reference accessors copy lists on the way in and
 * out.
 */
package com.solberix.plugin.dora.agent.core.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.core.Agent;
import com.solberix.plugin.dora.agent.core.artifact.ArtifactStore;
import com.solberix.plugin.dora.agent.core.artifact.InMemoryArtifactStore;
import com.solberix.plugin.dora.agent.core.llm.DoraLLmGateway;
import com.solberix.plugin.dora.agent.core.message.AgentChatMessageData;
import com.solberix.plugin.dora.agent.core.message.AgentChatMessageTreeAssembler;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 会话上下文实现类：维护消息、工件、资源引用、分步聊天消息树等共享状态
 */
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class FineAgentSession implements AgentSession {

    // ================= 基础身份标识 =================
    // 会话唯一标识
    private String sessionId;
    // 会话名称
    private String name;
    // 当前会话绑定的 Agent
    private String agentId;

    // ================= 用户信息 =================
    private UserAuthority userAuthority;
    private String userProfile;
    private Locale userLocale;


    // ================= 多 Agent 管理 =================
    // 所有参与会话的 Agent，按 agentId 索引
    @Builder.Default
    private Map<String, Agent> agents = new ConcurrentHashMap<>();

    // ================= 会话消息与状态 =================
    /**
     * 会话中所有角色的消息集合
     */
    @Builder.Default
    private List<AgentMessage> messages = new ArrayList<>();

    // ================= 用户偏好与缓存 =================
    @Builder.Default
    private Map<String, Object> preferences = new ConcurrentHashMap<>();

    // ================= 工具翻译 =================
    /**
     * 工具名称翻译映射
     */
    @Builder.Default
    private Map<String, String> toolTranslatedName = new ConcurrentHashMap<>();

    // ================= 业务上下文引用 =================
    /**
     * 资源引用
     * Key 为 queryId
     */
    @Builder.Default
    private Map<String, List<QueryResourceReference>> queryResourceReferencesMap = new ConcurrentHashMap<>();

    // ================= 运行期状态 =================
    @Builder.Default
    private ArtifactStore artifactStore = new InMemoryArtifactStore();

    // ================= 生命周期 =================
    @Builder.Default
    private List<SessionListener> listeners = new ArrayList<>();

    // ================= 分步聊天消息 =================
    /**
     * 按 queryId 聚合的分步聊天消息树
     * queryIdOrder 记录 queryId 首次加入的顺序
     */
    private final Map<String, AgentChatMessageTreeAssembler> chatHistoryAssemblers = new ConcurrentHashMap<>();
    /**
     * Each id is added from inside computeIfAbsent, so it appears once, in first-seen order;
     * iterating a synchronizedList needs the manual lock that getChatHistory takes.
     */
    private final List<String> queryIdOrder = Collections.synchronizedList(new ArrayList<>());

    // ================= 统计与时间戳 =================
    private int currentTurn;
    /**
     * With Builder.Default, builder-built sessions take the current time unless the builder
     * supplies another value.
     */
    @Builder.Default
    private Long createdAt = System.currentTimeMillis();
    @Builder.Default
    private Long lastActiveAt = System.currentTimeMillis();
    /**
     * Resolved once per instance when it is created; being final, it gets no setter and is left
     * out of the builder and the all-args constructor.
     */
    private final DoraLLmGateway llmGateway =ConversationContext.getBean(DoraLLmGateway.class);

    // ================= 当前使用的大语言模型 ================
    private LLMClientConfig llmConfig;

    // ================= AgentSession 接口实现 =================

    @Override
    public String getId() {
        return sessionId;
    }

    /**
     * Null listeners are dropped here, so the fire methods can call every entry without a null
     * check.
     */
    public void addSessionListener(SessionListener session) {
        if (session != null) {
            listeners.add(session);
        }
    }

    /**
     * Listeners run in registration order on the calling thread; an exception from one stops the
     * rest from being notified.
     */
    public void fireSessionStart() {
        for (SessionListener listener : listeners) {
            listener.onSessionStart(this);
        }
    }

    public void fireSessionEnd() {
        for (SessionListener listener : listeners) {
            listener.onSessionEnd(this);
        }
    }

    @Override
    public void addMessage(AgentMessage message) {
        if (message == null) {
            return;
        }
        // Goes through getMessages rather than the field so a list nulled by a setter is recreated
        // first.
        getMessages().add(message);
        // Only an exact "user" role advances the turn counter; adding user, assistant, user gives
        // currentTurn 2.
        if ("user".equals(message.getRole())) {
            currentTurn++;
        }
        touch();
    }

    public List<AgentMessage> getMessages() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    public Map<String, Object> getPreferences() {
        if (preferences == null) {
            preferences = new ConcurrentHashMap<>();
        }
        return preferences;
    }

    public ArtifactStore getArtifactStore() {
        if (artifactStore == null) {
            artifactStore = new InMemoryArtifactStore();
        }
        return artifactStore;
    }

    public Map<String, String> getToolTranslatedName() {
        if (toolTranslatedName == null) {
            toolTranslatedName = new ConcurrentHashMap<>();
        }
        return toolTranslatedName;
    }

    @Override
    public void touch() {
        lastActiveAt = System.currentTimeMillis();
    }

    @Override
    public String getUserId() {
        // Returns null when no authority has been set, instead of failing.
        return userAuthority == null ? null : userAuthority.getUserId();
    }

    @Override
    public String getUserName() {
        return userAuthority == null ? null : userAuthority.getUserName();
    }

    public Agent getAgent(String agentId) {
        if (agentId == null || agents == null) {
            return null;
        }
        return agents.get(agentId);
    }

    public void addAgent(String agentId, Agent agent) {
        // Null keys or agents are ignored, since a ConcurrentHashMap rejects null keys and values.
        if (agentId == null || agent == null) {
            return;
        }
        if (agents == null) {
            this.agents = new ConcurrentHashMap<>();
        }
        agents.put(agentId, agent);
    }

    /**
     * 按 queryId 把消息交给对应的 Assembler 聚合，已完成的查询不再接收消息
     */
    @Override
    public void addChatHistory(AgentChatMessageData data) {
        if (data == null) {
            return;
        }
        // Records without a queryId are grouped under the literal key "unknown", so several
        // unidentified queries share one assembler.
        String queryId = data.getQueryId() == null ? "unknown" : data.getQueryId();
        // ConcurrentHashMap runs this function at most once per key, so concurrent first records
        // for one queryId create one assembler and add one order entry.
        AgentChatMessageTreeAssembler assembler = chatHistoryAssemblers.computeIfAbsent(queryId, id -> {
            queryIdOrder.add(id);
            return new AgentChatMessageTreeAssembler();
        });
        // After completion, late records for that queryId are dropped; no fresh assembler replaces
        // the completed one.
        if(!assembler.isCompleted()){
            assembler.accept(data);
        }
    }

    /**
     * 标记单次查询的聊天记录已经完成
     */
    public void markChatHistoryCompleted(String queryId) {
        if (queryId == null) {
            return;
        }
        // An unknown queryId is a no-op, so marking before any record arrives has no effect.
        AgentChatMessageTreeAssembler assembler = chatHistoryAssemblers.get(queryId);
        if (assembler != null) {
            assembler.markCompleted();
        }
    }

    public List<AgentChatMessageData> getPendingChatHistory(String queryId) {
        if (queryId == null) {
            return new ArrayList<>();
        }
        AgentChatMessageTreeAssembler assembler = chatHistoryAssemblers.get(queryId);
        // Pending data is only visible while the query is open; unknown and completed queries both
        // give an empty list.
        if (assembler == null || assembler.isCompleted()) {
            return new ArrayList<>();
        }
        return assembler.getOriginDataCache();
    }

    /**
     * 获取聊天历史
     * 返回按 queryId 分组的数据，未完成的查询对应空列表
     */
    @Override
    public LinkedHashMap<String,List<AgentChatMessageData>> getChatHistory() {
        LinkedHashMap<String,List<AgentChatMessageData>> grouped = new LinkedHashMap<>();
        // Holds the list lock for the whole loop, so queries added meanwhile wait until the
        // snapshot is built.
        synchronized (queryIdOrder){
            for (String queryId : queryIdOrder) {
                AgentChatMessageTreeAssembler assembler = chatHistoryAssemblers.get(queryId);
                // Assemblers are never removed here, so this skip guards only against the map and
                // order list drifting apart.
                if (assembler == null) {
                    continue;
                }
                // Open queries still appear as keys with empty lists, keeping the full order; with
                // q1 completed and q2 open the result is {q1=nodes of q1, q2=[]}.
                if(!assembler.isCompleted()){
                    grouped.put(queryId, new ArrayList<>());
                }
                else{
                    grouped.put(queryId, assembler.getNodes());
                }
            }
        }
        return grouped;
    }

    /**
     * 写入 queryId 对应的资源引用副本，传入 null 时记为空列表
     */
    public void putQueryResourceReferences(String queryId, List<QueryResourceReference> queryResourceReferences) {
        if (queryId == null) {
            return;
        }
        if (queryResourceReferencesMap == null) {
            this.queryResourceReferencesMap = new ConcurrentHashMap<>();
        }
        // Copying detaches the stored list from later changes to the caller's list; null becomes
        // an empty list, so readers never see null for a stored key.
        List<QueryResourceReference> safeList = queryResourceReferences == null
                ? new ArrayList<>()
                : new ArrayList<>(queryResourceReferences);
        queryResourceReferencesMap.put(queryId, safeList);
        touch();
    }

    /**
     * 返回列表的副本，避免调用方修改内部状态。
     */
    @Override
    public List<QueryResourceReference> getQueryResourceReferences(String queryId) {
        if (queryId == null || queryResourceReferencesMap == null) {
            return new ArrayList<>();
        }
        List<QueryResourceReference> list = queryResourceReferencesMap.get(queryId);
        // Unknown ids and null both yield a new empty list, so callers can always add to or
        // iterate the result.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * 返回当前会话维护的全部 queryId -> 资源引用列表的副本。
     */
    @Override
    public Map<String, List<QueryResourceReference>> getAllQueryResourceReferences() {
        // An empty result is a new map, never the internal one.
        if (queryResourceReferencesMap == null || queryResourceReferencesMap.isEmpty()) {
            return new LinkedHashMap<>();
        }
        Map<String, List<QueryResourceReference>> copied = new LinkedHashMap<>();
        // The result keeps this map's iteration order, which for a ConcurrentHashMap is not
        // insertion order; each list is copied so callers cannot change stored references.
        for (Map.Entry<String, List<QueryResourceReference>> entry : queryResourceReferencesMap.entrySet()) {
            List<QueryResourceReference> list = entry.getValue() == null
                    ? new ArrayList<>()
                    : new ArrayList<>(entry.getValue());
            copied.put(entry.getKey(), list);
        }
        return copied;
    }

}

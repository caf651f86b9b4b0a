package com.solberix.plugin.dora.agent.service.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThread;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.dto.AgentChatResourcesDTO;
import com.solberix.plugin.dora.agent.service.dto.QueryResourceReferenceDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionHistoryDTO;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;
import java.util.Set;

/**
 * Server 会话服务接口
 * 管理 Agent 会话的创建、查询、维护。提供查询和 SSE 重连能力。
 */
public interface DoraSessionService {

    /**
     * 创建会话并绑定 SSE
     *
     * @param userAuthority 当前用户权限上下文
     * @param sessionId       指定的会话 ID，为空时新生成
     * @param emitter       SSE 发射器
     * @return 新创建的 AgentSession
     */
    AgentSession createSession(UserAuthority userAuthority, String sessionId, SseEmitter emitter);

    /**
     * 根据 sessionId 获取会话
     */
    AgentSession getSession(String sessionId, UserAuthority userAuthority);

    /**
     * 根据 sessionId 获取会话。
     * SSE 重连时替换 SSE 发射器；非流式查询读取详情时传 {@code sseEmitter=null}，避免 Session 使用旧 emitter 继续推送事件。
     */
    AgentSession getSessionAndReloadSse(String sessionId, SseEmitter sseEmitter, UserAuthority userAuthority);

    /**
     * Writes the whole session. Only the session is passed, so no caller authority travels with
     * the save.
     */
    void saveSession(AgentSession session);

    /**
     * 持久化会话元信息（sessionName 等）
     */
    void saveSessionMeta(AgentSession session);

    /**
     * 一次性落库会话消息，仅保留给外部兼容。
     */
    @Deprecated
    void persistMessages(AgentSession session);

    /**
     * The caller's authority travels with the session id. Sessions are looked up per user through
     * the same parameter.
     */
    void closeSession(String sessionId, UserAuthority userAuthority);

    List<AgentSession> findByUserId(UserAuthority userAuthority);

    List<String> findUsedAgentIdsByUserId(UserAuthority userAuthority);

    /**
     * Narrows the result to agent ids in accessibleAgentIdSet. The plain overload above takes no
     * such set.
     */
    List<String> findUsedAgentIdsByUserId(UserAuthority userAuthority, Set<String> accessibleAgentIdSet);

    /**
     * limit is a plain int, so a value must always be supplied. The shown interface
     * gives it no range.
     */
    List<String> findUsedAgentIdsByUserId(UserAuthority userAuthority,
            Set<String> accessibleAgentIdSet,
            int limit);

    List<AgentSession> findByUserIdAndAgentId(UserAuthority userAuthority, String agentId);

    SessionHistoryDTO getSessionHistory(String sessionId, UserAuthority userAuthority);

    /**
     * limit and beforeSeq are boxed types, so null is a legal argument and implementations must
     * accept it.
     */
    SessionHistoryDTO getSessionHistory(String sessionId, Integer limit, Long beforeSeq,
            UserAuthority userAuthority);

    AgentChatResourcesDTO getSessionResources(String sessionId, UserAuthority userAuthority);

    /**
     * 直接返回 bridge 原始 {@link AgentCoreBridgeThread}。
     */
    @Deprecated
    AgentCoreBridgeThread getRawSessionHistory(String sessionId, UserAuthority userAuthority);

    /**
     * 返回最近一轮历史。
     */
    AgentCoreBridgeThreadHistory getLatestSessionHistory(String sessionId, UserAuthority userAuthority);

    /**
     * Looks up by id alone. No UserAuthority is passed, unlike the two-argument overload above.
     */
    AgentSession getSession(String sessionId);

    /**
     * Id-only variant of getSessionHistory. No user context is passed.
     */
    SessionHistoryDTO getSessionHistory(String sessionId);

    @Deprecated
    List<QueryResourceReferenceDTO> getQueryResourceReferences(String sessionId,
            String queryId,
            UserAuthority userAuthority);

    void renameSession(String sessionId, String name, UserAuthority userAuthority);

    void deleteSession(String sessionId, UserAuthority userAuthority);
}

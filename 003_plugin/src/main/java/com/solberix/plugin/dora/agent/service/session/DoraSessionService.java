/*
 * Contract for user-facing agent session operations: creating a session with an SseEmitter,
 * reattaching it to a new emitter, saving it whole or metadata-only, and listing, renaming,
 * closing and deleting sessions. Most methods take the caller's UserAuthority along with the
 * session id; getSession and getSessionHistory also have overloads that take only the id.
 */
package com.solberix.plugin.dora.agent.service.session;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThread;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.dto.QueryResourceReferenceDTO;
import com.solberix.plugin.dora.agent.service.dto.SessionHistoryDTO;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;

public interface DoraSessionService {
    // ========== 会话创建与获取 ==========

    AgentSession createSession(UserAuthority authority, String sessionId, SseEmitter emitter);

    /**
     * Takes the caller's UserAuthority, unlike the id-only getSession overload further down.
     */
    AgentSession getSession(String sessionId, UserAuthority authority);

    /**
     * 获取会话并重新加载 SSE 连接。
     *
     * @param sessionId     会话 ID
     * @param sseEmitter    新的 SSE emitter
     * @param userAuthority 用户权限
     * @return 会话对象
     */
    AgentSession getSessionAndReloadSse(String sessionId, SseEmitter sseEmitter, UserAuthority userAuthority);

    // ========== 会话持久化 ==========

    void saveSession(AgentSession session);

    /**
     * 只保存会话的元数据部分到存储层。
     */
    void saveSessionMeta(AgentSession session);

    @Deprecated
    void persistMessages(AgentSession session);

    void closeSession(String sessionId, UserAuthority authority);

    // ========== 会话查询 ==========

    List<AgentSession> findByUserId(UserAuthority authority);

    List<String> findUsedAgentIdsByUserId(UserAuthority authority);

    List<AgentSession> findByUserIdAndAgentId(UserAuthority authority, String agentId);

    // ========== 历史记录查询 ==========

    SessionHistoryDTO getSessionHistory(String sessionId, UserAuthority authority);
    // ========== 内部接口方法 ==========

    @Deprecated
    AgentCoreBridgeThread getRawSessionHistory(String sessionId, UserAuthority authority);

    /**
     * Returns the bridge type AgentCoreBridgeThreadHistory, whereas the deprecated
     * getRawSessionHistory returns AgentCoreBridgeThread and getSessionHistory returns
     * SessionHistoryDTO.
     */
    AgentCoreBridgeThreadHistory getLatestSessionHistory(String sessionId, UserAuthority authority);

    /**
     * Id-only overload that takes no UserAuthority, unlike getSession(String, UserAuthority)
     * above; the same holds for the getSessionHistory overload just below.
     */
    AgentSession getSession(String sessionId);

    SessionHistoryDTO getSessionHistory(String sessionId);

    @Deprecated
    List<QueryResourceReferenceDTO> getQueryResourceReferences(String sessionId, String queryId, UserAuthority authority);

    void renameSession(String sessionId, String newName, UserAuthority authority);

    void deleteSession(String sessionId, UserAuthority authority);

}

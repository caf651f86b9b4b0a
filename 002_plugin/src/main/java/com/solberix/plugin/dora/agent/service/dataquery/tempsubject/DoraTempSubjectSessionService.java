package com.solberix.plugin.dora.agent.service.dataquery.tempsubject;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;

import java.util.List;
import java.util.Optional;

/**
 * AI 数据查询临时主题会话服务业务契约。
 * <p>
 * 该接口只描述临时主题会话服务需要提供的业务能力；具体如何创建 schema、
 * 如何把 schema 注册到 DoraTempSubjectContext 由 DoraTempSubjectSessionBuilder 具体实现类负责。
 */
public interface DoraTempSubjectSessionService {
    /**
     * 返回当前服务负责的数据源类型。
     */
    DatasourceType getDatasourceType();

    /**
     * 根据会话 ID 恢复已存在的对话会话；不存在时返回空。
     */
    Optional<ConversationChatSession> restoreConversationSession(String sessionId, String userId,
                                                                 List<String> subjectIds,
                                                                 UserAuthority userAuthority);
}

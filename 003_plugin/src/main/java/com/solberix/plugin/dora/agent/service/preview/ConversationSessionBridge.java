/*
 * Builds a ConversationChatSession from a user authority and a chat session id by passing both,
 * with an empty subject id list, to a FineConversationSubjectSessionBuilder. The agent is read
 * only for its id in a log line.
 */
package com.solberix.plugin.dora.agent.service.preview;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;

/**
 * 会话桥接器
 * <p>
 * 通过 FineConversationSubjectSessionBuilder 构造 ConversationChatSession，
 * 目前以空的 subjectIds 构建会话。
 * </p>
 */
public class ConversationSessionBridge {



    /**
     * 构造ConversationChatSession
     *
     * @param agent        Agent实体
     * @param userAuthority 用户权限
     * @param sessionId    聊天会话ID
     * @return ConversationChatSession实例
     */
    public static ConversationChatSession buildConversationSession(AgentBean agent,
                                                                    UserAuthority userAuthority,
                                                                    String sessionId) {
        // Collections.emptyList() returns an immutable list, so the builder receives no subjects
        // and cannot add any to this list.
        List<String> subjectIds = Collections.emptyList();
        // A null agent throws NullPointerException here, before any session is built; this warning
        // is logged on every call.
        FineLoggerFactory.getLogger().warn("[ConversationSessionBridge] No subjectIds found for agent: {}", agent.getId());

        // FineConversationSubjectSessionBuilder 构建前日志
        FineLoggerFactory.getLogger().info(
                "[ConversationSessionBridge] Building session with subjectIds: {}", subjectIds);

        // Nothing is cached: each call creates a new builder, and its session is returned
        // directly.
        FineConversationSubjectSessionBuilder builder = new FineConversationSubjectSessionBuilder(
                subjectIds,
                userAuthority,
                sessionId
        );
        return builder.buildSession();
    }

}

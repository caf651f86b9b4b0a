package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.history.SessionResumeDTO;
import com.solberix.plugin.conversation.session.ConversationChatSession;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * 对话AI会话管理器
 */
@SuppressWarnings("squid:S1989")
public interface ConversationSessionService {

    /**
     * 打开指定问句入口的会话
     *
     * @param query  查询句子
     * @param mode   打开模式，为 public 时打开数据中心会话
     * @return 会话DTO
     */
    SessionDTO openSessionByQuery(final String query, String mode, UserAuthority userAuthority);

    /**
     * 打开指定业务包入口的会话
     *
     * @param subjectId     业务包ID
     * @param userAuthority 用户权限
     * @return 会话DTO
     */
    SessionDTO openSessionBySubjectId(String subjectId, UserAuthority userAuthority);

    /**
     * 打开指定标签入口的会话
     *
     * @param tagId         标签ID
     * @param userAuthority 用户权限
     * @return 会话DTO
     */
    SessionDTO openSessionByTagId(String tagId, UserAuthority userAuthority);

    /**
     * 重新打开会话，仅针对入参，其他返回值共用openSessionByQuery方法，因为被重新打开的会话本质是创建新的会话
     *
     * @param originalSessionId 被重新打开的原会话ID
     * @return SessionResumeDTO
     */
    SessionResumeDTO resumeSession(String originalSessionId);

    /**
     * 刷新会话，重置会话相关主体适用字段和sessionId等，以便顺利开启可变更主体功能
     *
     * @param chatSessionId 原会话ID
     * @param subjectId       新主体ID
     * @return new session dto
     */
    SessionDTO refreshSessionBySubjectId(String chatSessionId, String subjectId, UserAuthority userAuthority);

    /**
     * 刷新主体，刷新会话，重置会话相关主体适用字段和sessionId等，以便顺利开启可变更主体功能
     *
     * @param chatSessionId 原会话ID
     * @param tagId           新标签ID
     * @return new session dto
     */
    SessionDTO refreshSessionByTagId(String chatSessionId, String tagId, UserAuthority userAuthority);

    /**
     * 获取对话会话对象
     *
     * @param sessionId 会话ID
     * @return 对话会话对象
     */
    ConversationChatSession getConversationChatSession(String sessionId);

    /**
     * 获取维度列表
     *
     * @param chatSessionId
     * @param subjectId
     * @param tableId
     * @param fieldId
     * @param keyword
     * @param userAuthority
     */
    List<Object> getSubjectDimensionEnum(String chatSessionId, String subjectId, String tableId, String fieldId, @Nullable String keyword, UserAuthority userAuthority);

    /**
     * 获取所有含有有数据的维度id
     *
     * @param chatSessionId
     * @param subjectId
     */
    Set<String> getDimensionFieldIdsWithData(String chatSessionId, String subjectId);

    /**
     * 关闭会话.
     *
     * @param sessionId 会话ID
     */
    void closeSession(String sessionId);

    /**
     * 关闭会话.
     *
     * @param sessionId    会话ID
     * @param aiFunction 模块名称
     */
    void closeSession(String sessionId, AIFunction aiFunction);

    /**
     * 注册监听.
     */
    void registerListener();

    /**
     * 注销监听.
     */
    void unregisterListener();
}

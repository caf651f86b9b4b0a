package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.SessionDTO;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface ConversationSessionService {

    /**
     * 问句开启会话
     *
     * @param query
     * @param mode
     * @param userAuthority
     * @return
     */
    SessionDTO openSessionByQuery(String query, String mode, UserAuthority userAuthority);

    /**
     * 手动选择主题开启会话
     *
     * @param subjectId
     * @param userAuthority
     * @return
     */
    SessionDTO openSessionBySubjectId(String subjectId, UserAuthority userAuthority);

    /**
     * 标签开启会话
     * @param tagId
     * @param userAuthority
     * @return
     */
    SessionDTO openSessionByTagId(String tagId, UserAuthority userAuthority);

    /**
     * Unlike openSessionBySubjectId, the refresh variants also take the chat session id.
     */
    SessionDTO refreshSessionBySubjectId(String chatSessionId,String subjectId, UserAuthority userAuthority);

    SessionDTO refreshSessionByTagId(String chatSessionId, String tagId, UserAuthority userAuthority);

    /**
     * 获取会话维度枚举
     * @param chatSessionId 会话id
     * @param subjectId     主题id
     * @param tableId       表id
     * @param fieldId       字段id
     * @param keyword
     * @return
     */
    List<Object> getSubjectDimensionEnum(String chatSessionId, String subjectId, String tableId, String fieldId, @Nullable String keyword);

    /**
     * Returns a Set, so each dimension field id appears at most once.
     */
    Set<String> getDimensionFieldIdsWithData(String chatSessionId, String subjectId);

    /**
     * 关闭会话
     * @param chatSessionId
     */
    void closeSession(String chatSessionId);

    /**
     * 关闭会话并取消未完成任务
     * @param chatSessionId
     */
    void closeSession(String chatSessionId, AIFunction aiFunction);
}

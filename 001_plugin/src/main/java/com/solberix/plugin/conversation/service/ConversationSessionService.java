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
     * @param user
     * @param query
     * @param userAuthority
     * @return
     */
    SessionDTO openSessionByQuery(String user, String query, UserAuthority userAuthority);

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
     * @param subjectId
     * @param userAuthority
     * @return
     */
    SessionDTO openSessionByTagId(String subjectId, UserAuthority userAuthority);

    /**
     * Unlike openSessionBySubjectId, the refresh variants also take the user name.
     */
    SessionDTO refreshSessionBySubjectId(String user,String subjectId, UserAuthority userAuthority);

    /**
     * The argument order differs from refreshSessionBySubjectId: here the id comes before the
     * user, and both are Strings, so a swap still compiles.
     */
    SessionDTO refreshSessionByTagId(String id, String user, UserAuthority userAuthority);

    /**
     * 获取会话维度枚举
     * @param subjectId     主题id
     * @param dimensionId   维度id
     * @param user
     * @param keyword
     * @return
     */
    List<Object> getSubjectDimensionEnum(String subjectId, String dimensionId, String user, String keyword, @Nullable String requestId);

    /**
     * Returns a Set, so each dimension field id appears at most once.
     */
    Set<String> getDimensionFieldIdsWithData(String subjectId, String user);

    /**
     * 关闭会话
     * @param user
     */
    void closeSession(String user);

    /**
     * 关闭会话并取消未完成任务
     * @param user
     */
    void closeSession(String user, AIFunction fun);
}

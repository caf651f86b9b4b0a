package com.solberix.plugin.conversation.service;

import com.solberix.burger.api.response.configuration.subject.SubjectEditEnterReponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.service.impl.FineConversationSessionSubjectService;

import org.jetbrains.annotations.Nullable;

/**
 * 会话服务接口
 * 提供会话的创建和管理功能
 *
 */
public interface ConversationSessionSubjectService {
    /**
     * 开启主题编辑
     */
    String openSubjectEditSession();

    /**
     * Overload that takes the user, subject and authority explicitly instead of the no-argument
     * form.
     */
    String openSubjectEditSession(String userId, String subjectId, UserAuthority userAuthority);

    /**
     * 创建临时主题
     */
    FineSubjectVO createTempSubject(UserAuthority user);

    /**
     * Makes sure the user's analysis root folder exists.
     */
    void ensureUserAnalysisRoot(UserAuthority userAuthority);

    /**
     * Creates a temporary subject with the given id.
     */
    FineSubjectVO createTempSubject(UserAuthority userAuthority, String subjectId);

    /**
     * Removes a temporary subject; an absent one counts as removed.
     */
    void removeTempSubject(UserAuthority userAuthority, String subjectId);

    /**
     * Callers may pass a null sessionId.
     */
    SubjectEditEnterReponseBean createConversationSubjectSession(String subjectId, String userId, @Nullable String sessionId);

    /**
     * 判断当前用户上次编辑时间是否有数据集修改，如果有则清空缓存
     *
     * @param editSessionId
     * @param subjectId
     * @return
     */
    boolean checkSubjectSessionAndCleanCacheIfNeeded(String editSessionId, String subjectId);

    /**
     * 关闭预览
     */
    void closeConversationSubjectSession(EditSession editSession, UserAuthority user);

    /**
     * Takes a UserAuthority rather than a userId as createConversationSubjectSession does;
     * sessionId may be null here as well.
     */
    SubjectEditEnterReponseBean openEditSession(UserAuthority user, String subjectId, @Nullable String sessionId);

    /**
     * 执行情景事件
     *
     * @param runnable
     * @param openInfo
     */
    void executeEventWithEditSession(Runnable runnable, FineConversationSessionSubjectService.SessionOpenInfo openInfo);


}

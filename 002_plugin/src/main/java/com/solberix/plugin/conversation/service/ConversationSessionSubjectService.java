package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;

/**
 * 问数Session相关服务
 */
public interface ConversationSessionSubjectService {

    /**
     * 保证用户的分析根文件夹存在
     */
    void ensureUserAnalysisRoot(UserAuthority userAuthority);

    /**
     * 开启主题编辑Session
     */
    String openSubjectEditSession(UserAuthority userAuthority, String subjectId);

    /**
     * 构建临时主题
     *
     * @param subjectId 主题ID
     */
    FineSubjectVO createTempSubject(UserAuthority userAuthority, String subjectId);

    /**
     * 移除临时主题
     *
     * @param subjectId 主题ID
     */
    void removeTempSubject(UserAuthority userAuthority, String subjectId);

    /**
     * 主题在编辑态下的事件
     */
    void executeEventWithEditSession(Runnable event, SessionOpenInfo openInfo);
}

package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.plugin.conversation.bean.SessionOpenInfo;

/**
 *  切换主体
 */
public interface ConversationSessionSubjectService {
    /**
     * 打开主体编辑会话
     *
     * @param userAuthority
     * @param subjectId
     */
    String openSubjectEditSession(UserAuthority userAuthority, String subjectId);

    /**
     * 创建临时主体
     *
     * @param userAuthority
     * @param subjectId
     */
    FineSubjectVO createTempSubject(UserAuthority userAuthority, String subjectId);

    /**
     * 执行主体事件
     *
     * @param event
     * @param sessionOpenInfo
     */
    void executeEventWithEditSession(Runnable event, SessionOpenInfo sessionOpenInfo);
}

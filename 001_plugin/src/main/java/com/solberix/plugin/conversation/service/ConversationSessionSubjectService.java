/*
 * Declares subject edit-session calls keyed by UserAuthority and subject id. Opening a session
 * returns a String; creating a temporary subject returns a FineSubjectVO.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.vo.subject.FineSubjectVO;
import com.solberix.plugin.conversation.service.impl.FineConversationSessionSubjectService;

public interface ConversationSessionSubjectService {
    String openSubjectEditSession(UserAuthority userAuthority, String subjectId);
    FineSubjectVO createTempSubject(UserAuthority userAuthority, String subjectId);
    /**
     * SessionOpenInfo is a nested type of FineConversationSessionSubjectService, so this interface
     * depends on that class.
     */
    void executeEventWithEditSession(Runnable r, FineConversationSessionSubjectService.SessionOpenInfo sessionOpenInfo);
}

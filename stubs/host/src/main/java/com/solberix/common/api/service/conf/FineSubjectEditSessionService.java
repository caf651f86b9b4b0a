package com.solberix.common.api.service.conf;

import com.solberix.burger.api.request.configuration.subject.SubjectExitRequestBean;
import com.solberix.burger.api.response.configuration.subject.SubjectEditEnterReponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Host stand-in: the BI platform's FineSubjectEditSessionService, with only the members the plug-in calls.
 */
public interface FineSubjectEditSessionService {
    SubjectEditEnterReponseBean newEnterSubject(String subjectId, String sessionId, String userId);

    void checkWhenEnterSubject(String subjectId, String editSessionId);

    void exit(SubjectExitRequestBean requestBean, UserAuthority userAuthority);

    void saveSubject(UserAuthority userAuthority);
}

package com.solberix.common.api.service.simple;

import com.solberix.burger.api.request.configuration.subject.SubjectExitRequestBean;
import com.solberix.burger.api.response.configuration.subject.SubjectEditEnterReponseBean;
import javax.servlet.http.HttpServletRequest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;
import java.util.Map;

/**
 * Host stand-in: the BI platform's FineSubjectSimpleSessionService, with only the members the plug-in calls.
 */
public class FineSubjectSimpleSessionService {

    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /**
     * Opens an edit session of the subject for the user; its id and edit key are random.
     */
    public SubjectEditEnterReponseBean newEnterSubject(String subjectId, String userId) {
        SubjectEditEnterReponseBean bean = new SubjectEditEnterReponseBean();
        bean.setSessionId(UUID.randomUUID().toString());
        bean.setEditKey(UUID.randomUUID().toString());
        sessions.put(bean.getSessionId(), subjectId);
        return bean;
    }

    public void refreshSession(String sessionId) {
        // Sessions here do not expire, so there is nothing to refresh.
    }

    public void clear(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    public void exit(SubjectExitRequestBean request, HttpServletRequest httpRequest) {
        if (request != null && request.getSubjectEditSessionId() != null) {
            sessions.remove(request.getSubjectEditSessionId());
        }
    }
}

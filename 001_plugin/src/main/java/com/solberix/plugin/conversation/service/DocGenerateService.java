/*
 * Declares one document-generation call. It takes widget and field maps, input text, subject and
 * session ids and a UserAuthority, returns nothing and receives an SseEmitter.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface DocGenerateService {

    /**
     * Declares throws Exception, so callers must handle it.
     */
    void generateDoc(HttpServletRequest request, Map<String, String> widgets, Map<String, String> fields, String input, String subjectId, String sessionId, UserAuthority userAuthority, SseEmitter emitter) throws Exception;
}

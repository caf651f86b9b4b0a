/*
 * Declares two knowledge query calls, each keyed by chat session id and user name.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface ConversationKnowledgeQueryService {

    /**
     * Returns a plain Object for a QuerySentence; streamQuery instead takes a raw string and an
     * SseEmitter and returns nothing.
     */
    Object query(String chatSessionId, String userName, QuerySentence sentence);

    void streamQuery(String chatSessionId, String userName, String query, SseEmitter emitter);
}

/*
 * Packs a conversation subject session into a transferable object. fromSubjectSession copies the
 * chat session id, schema, edit session and word index state from the session, and stores the
 * supplied report pool as the subject environment.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.WordIndexType;
import lombok.Data;

@Data
public class SessionDTO {
    private EditSession editSession;
    private String chatSessionId;
    private SubjectSchemaBean subjectSchema;
    private WordIndexType wordIndexType;
    private boolean wordIndexSuccess;
    private FineReportPool subjectEnvironment;

    public static SessionDTO fromSubjectSession(ConversationSubjectSession conversationSubjectSession, FineReportPool fineReportPool){
        SessionDTO sessionDTO = new SessionDTO();
        sessionDTO.setChatSessionId(conversationSubjectSession.getChatSessionId());
        sessionDTO.setSubjectSchema(conversationSubjectSession.getSchemaBean());
        sessionDTO.setEditSession(conversationSubjectSession.getEditSession());
        // wordIndexSuccess is a primitive field, so the session's value at call time is stored
        // here, and a later change on the session needs another call to show up.
        sessionDTO.setWordIndexSuccess(conversationSubjectSession.getWordIndexSuccess());
        sessionDTO.setWordIndexType(conversationSubjectSession.getWordIndexType());
        sessionDTO.setSubjectEnvironment(fineReportPool);
        return sessionDTO;
    }

}

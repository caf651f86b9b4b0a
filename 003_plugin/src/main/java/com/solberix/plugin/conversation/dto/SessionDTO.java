/*
 * Builds a client-facing view of a conversation session. It holds the chat session id and, for
 * each available subject, the subject id, its schema with dimension enums removed, and its report
 * pool. fromSubjectSession never sets frequencyWordsToDisplay, so that field stays null unless a
 * caller sets it.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.session.ConversationSession;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.stream.Collectors;

@Data
@NoArgsConstructor
public class SessionDTO {

    private String chatSessionId;
    private List<SubjectInfoDTO> subjectInfoList;
    /**
     * Not filled by fromSubjectSession.
     */
    private List<Object> frequencyWordsToDisplay;

    @Data
    @AllArgsConstructor
    public static class SubjectInfoDTO {
        private String subjectId;
        private SubjectSchemaBean subjectSchema;
        private FineReportPool subjectEnvironment;
    }

    public static SessionDTO fromSubjectSession(ConversationSession conversationSession) {
        SessionDTO sessionDTO = new SessionDTO();
        sessionDTO.setChatSessionId(conversationSession.getChatSessionId());
        // The list follows the order of getAvailableSubjectSessionInfos; each schema is passed
        // through cloneAndRemoveDimensionEnum before it is exposed.
        List<SubjectInfoDTO> subjectInfoList = conversationSession.getAvailableSubjectSessionInfos()
                .stream()
                .map(info -> new SessionDTO.SubjectInfoDTO(info.getSubjectId(), info.getSchemaBean().cloneAndRemoveDimensionEnum(),
                        info.getFineReportPool()))
                .collect(Collectors.toList());
        sessionDTO.setSubjectInfoList(subjectInfoList);
        return sessionDTO;
    }
}

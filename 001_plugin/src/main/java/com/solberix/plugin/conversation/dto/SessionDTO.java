/*
 * Snapshot of a conversation session for the front end: its chat session id and, for each
 * available subject, the subject id, schema and report pool. fromSubjectSession builds it.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.session.ConversationSession;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
public class SessionDTO {
    private String chatSessionId;
    private List<SubjectInfoDTO> subjectInfoList;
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
        // Each entry holds the bean returned by cloneAndRemoveDimensionEnum, not the bean returned
        // by getSchemaBean, so dimension enums are left out of the DTO.
        List<SubjectInfoDTO> subjectInfoDTOS = conversationSession.getAvailableSubjectSessionInfos()
                .stream()
                .map(i -> new SubjectInfoDTO(i.getSubjectId(), i.getSchemaBean().cloneAndRemoveDimensionEnum(), i.getFineReportPool()))
                .collect(Collectors.toList());
        sessionDTO.setSubjectInfoList(subjectInfoDTOS);
        return sessionDTO;
    }

}

/*
 * Response for a newly opened session, carrying its chat session id and subject schema.
 */
package com.solberix.plugin.conversation.api.response;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.SessionDTO;
import lombok.Data;

@Data
public class OpenSessionResponse {

    private String chatSessionId;

    private SubjectSchemaBean subjectSchema;

    /**
     * Copies the two fields straight from the SessionDTO, with no other mapping.
     */
    public static OpenSessionResponse fromSessionDTO(SessionDTO sessionDTO) {
        OpenSessionResponse openSessionResponse = new OpenSessionResponse();
        openSessionResponse.setChatSessionId(sessionDTO.getChatSessionId());
        openSessionResponse.setSubjectSchema(sessionDTO.getSubjectSchema());
        return openSessionResponse;
    }
}

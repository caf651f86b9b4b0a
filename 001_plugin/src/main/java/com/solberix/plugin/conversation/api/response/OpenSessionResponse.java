/*
 * Response body for openSession, holding the chat session id and subject info list taken from a
 * SessionDTO.
 */
package com.solberix.plugin.conversation.api.response;

import com.solberix.plugin.conversation.dto.SessionDTO;

import java.util.List;

import lombok.Data;

@Data
public class OpenSessionResponse {
    private String chatSessionId;
    private List<SessionDTO.SubjectInfoDTO> subjectInfoList;

    /**
     * Any other SessionDTO fields are dropped, and a null sessionDTO causes a NullPointerException
     * on the first getter call.
     */
    public static OpenSessionResponse fromSessionDTO(SessionDTO sessionDTO) {
        OpenSessionResponse openSessionResponse = new OpenSessionResponse();
        openSessionResponse.setChatSessionId(sessionDTO.getChatSessionId());
        openSessionResponse.setSubjectInfoList(sessionDTO.getSubjectInfoList());
        return openSessionResponse;
    }
}

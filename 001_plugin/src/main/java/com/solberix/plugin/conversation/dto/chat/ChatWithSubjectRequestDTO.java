/*
 * Request body naming the subject, the query id and whether the conversation is isolated.
 */
package com.solberix.plugin.conversation.dto.chat;

import lombok.Data;

/**
 * 请求对话入参实体
 */
@Data
public class ChatWithSubjectRequestDTO {

    private String subjectId;

    private boolean isolatedConversation;

    private String queryId;
}

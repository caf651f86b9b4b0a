/*
 * Lombok data holder. The all-args constructor takes the error code first, then the message.
 */
package com.solberix.plugin.conversation.dto.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 返回给前端的错误信息：错误码和错误信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConversationWebErrorInfoDTO {
    private String errorCode;

    private String errorMessage;
}

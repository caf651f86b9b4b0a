/*
 * Pairs a subject identifier with an optional tag identifier in a Lombok data object.
 */
package com.solberix.plugin.conversation.dto.chat;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ChatSessionInfoDTO {
    @Nullable
    private String tagId;
    private String subjectId;
}

/*
 * Identifies quoted content by a query ID and an optional chart ID.
 */
package com.solberix.plugin.conversation.dto.chat;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class QuotedContentDTO {
    private String queryId;
    @Nullable
    private String chartId;
}

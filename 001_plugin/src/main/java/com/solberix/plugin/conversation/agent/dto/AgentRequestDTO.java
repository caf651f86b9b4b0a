/*
 * Carries one agent request's query and options; Lombok @Data supplies accessors, and only queryId
 * and chartType are marked @Nullable.
 */
package com.solberix.plugin.conversation.agent.dto;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class AgentRequestDTO {
    private String query;

    private boolean isolatedConversation;

    private boolean preview;

    private String queryType;
    private String responseStrategy;
    @Nullable
    private String queryId;
    @Nullable
    private String chartType;

    private boolean marathon;
}

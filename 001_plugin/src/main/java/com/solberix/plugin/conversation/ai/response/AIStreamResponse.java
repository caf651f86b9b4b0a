package com.solberix.plugin.conversation.ai.response;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One chunk of a streamed AI answer as sent on to the browser: status ("success" or "error"),
 * finish_reason and the delta with the content and the reasoning content. The field names are
 * the JSON names.
 */
@Data
@NoArgsConstructor
public class AIStreamResponse {

    private String status;

    private String finish_reason;

    private Delta delta;

    /**
     * The text added by this chunk.
     */
    @Data
    @NoArgsConstructor
    public static class Delta {

        private String content;

        private String reasoning_content;
    }
}

package com.solberix.plugin.conversation.connector.bean;

import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One line of a streamed answer from the AI service: status ("success" on a good line) and data,
 * which holds the delta of this chunk and, on the last chunk, finish_reason.
 */
@Data
@NoArgsConstructor
public class StreamResponse {

    private String status;

    private StreamResponseData data;

    @Data
    @NoArgsConstructor
    public static class StreamResponseData {

        private Delta delta;

        @JsonProperty("finish_reason")
        private String finishReason;
    }

    /**
     * The text added by this chunk: answer content and reasoning content.
     */
    @Data
    @NoArgsConstructor
    public static class Delta {

        private String content;

        @JsonProperty("reasoning_content")
        private String reasoningContent;
    }
}

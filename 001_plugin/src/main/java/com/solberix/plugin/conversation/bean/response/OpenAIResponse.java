/*
 * Holds one JSON chunk of a streamed chat-completion reply as Jackson binds it: a list of choices,
 * each with a delta carrying text and reasoning text plus a finish reason. Unknown JSON fields are
 * skipped on read and null fields are left out on write, so partial chunks bind without error.
 */
package com.solberix.plugin.conversation.bean.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpenAIResponse {
    /**
     * Stays null when the chunk has no choices key, so callers must check before iterating.
     */
    private List<Choice> choices;

    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Choice {
        private Delta delta;
        /**
         * The snake_case name matches the JSON key through getFinish_reason and setFinish_reason;
         * renaming them breaks the binding unless the field is annotated.
         */
        private String finish_reason;

        public Delta getDelta() {
            return delta;
        }

        public String getFinish_reason() {
            return finish_reason;
        }

        public void setDelta(Delta delta) {
            this.delta = delta;
        }

        public void setFinish_reason(String finish_reason) {
            this.finish_reason = finish_reason;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Delta {
        private String content;
        private String reasoning_content;

        public String getContent() {
            return content;
        }

        public String getReasoning_content() {
            return reasoning_content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setReasoning_content(String reasoning_content) {
            this.reasoning_content = reasoning_content;
        }
    }
}

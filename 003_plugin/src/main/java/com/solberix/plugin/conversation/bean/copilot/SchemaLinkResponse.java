/*
 * Holds knowledge strings together with mention-to-attribute pairs as one response.
 */
package com.solberix.plugin.conversation.bean.copilot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class SchemaLinkResponse {
    private List<String> knowledges;
    private List<MentionMaps> mentionMaps;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor(force = true)
    public static class MentionMaps {
        private final String mention;
        private final String attribute;
    }
}

/*
 * Lombok data holder for a continue request, carrying a conversation ID, an interaction type, a
 * query text, and untyped maps for the subject selection and disambiguation choices.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class AgentContinueRequest {
    private String conversationId;
    private String interactionType;
    private String query;
    private Map<String, Object> subjectSelection;
    private List<Map<String, Object>> disambiguationChoices;
}

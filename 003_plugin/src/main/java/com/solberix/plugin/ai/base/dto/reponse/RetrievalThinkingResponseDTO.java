/*
 * Carries a content string with stream and streamEnd flags, built through three static factories
 * that differ only in streamEnd. Each factory sets stream to true, so an instance with stream
 * false comes only from the no-argument constructor and setters.
 */
package com.solberix.plugin.ai.base.dto.reponse;

import lombok.Data;

@Data
public class RetrievalThinkingResponseDTO {
    private String content;
    private boolean stream;
    private boolean streamEnd;

    /**
     * Leaves streamEnd false, the same result as the two-argument overload called with false.
     */
    public static RetrievalThinkingResponseDTO buildStreamThinking(String content) {
        RetrievalThinkingResponseDTO retrievalThinkingResponseDTO = new RetrievalThinkingResponseDTO();
        retrievalThinkingResponseDTO.setContent(content);
        retrievalThinkingResponseDTO.setStream(true);
        retrievalThinkingResponseDTO.setStreamEnd(false);
        return retrievalThinkingResponseDTO;
    }

    /**
     * Lets the caller set streamEnd directly, while stream is still forced to true.
     */
    public static RetrievalThinkingResponseDTO buildStreamThinking(String content, boolean streamEnd) {
        RetrievalThinkingResponseDTO retrievalThinkingResponseDTO = new RetrievalThinkingResponseDTO();
        retrievalThinkingResponseDTO.setContent(content);
        retrievalThinkingResponseDTO.setStream(true);
        retrievalThinkingResponseDTO.setStreamEnd(streamEnd);
        return retrievalThinkingResponseDTO;
    }

    /**
     * Same result as buildStreamThinking(content, true).
     */
    public static RetrievalThinkingResponseDTO buildStreamEndThinking(String content) {
        RetrievalThinkingResponseDTO retrievalThinkingResponseDTO = new RetrievalThinkingResponseDTO();
        retrievalThinkingResponseDTO.setContent(content);
        retrievalThinkingResponseDTO.setStream(true);
        retrievalThinkingResponseDTO.setStreamEnd(true);
        return retrievalThinkingResponseDTO;
    }
}

package com.solberix.plugin.ai.base.dto.reponse;

import com.solberix.plugin.conversation.dto.chat.ChatRequestDTO;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

/**
 * A streamed chat request: the chat session, the question, the kind of request (which decides the
 * tasks that answer it) and the parameters handed to those tasks.
 */
@Data
public class ChatStreamRequestDTO {
    private String sessionId;
    private String query;
    private ChatRequestType type;
    private Map<String, Object> params;

    /**
     * Copies the fields of a conversation chat request into params, each under its field name,
     * creating the map when there is none yet.
     */
    public void addParams(ChatRequestDTO requestDTO) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("sentence", requestDTO.getSentence());
        params.put("isolatedConversation", requestDTO.isIsolatedConversation());
        params.put("preview", requestDTO.isPreview());
        params.put("queryType", requestDTO.getQueryType());
        params.put("responseStrategy", requestDTO.getResponseStrategy());
        params.put("queryId", requestDTO.getQueryId());
        params.put("chartType", requestDTO.getChartType());
        params.put("quotedContent", requestDTO.getQuotedContent());
    }
}

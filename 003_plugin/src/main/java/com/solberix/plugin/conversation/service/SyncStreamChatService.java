/*
 * Declares a service that runs a streaming chat request and waits for its result, and builds the
 * request that service takes.
 */
package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public interface SyncStreamChatService {
    Optional<AIChatResultDTO> executeAndWait(ChatStreamRequestDTO streamRequest, UserAuthority userAuthority);

    /**
     * Builds a QUERY-type request for the given session. Its params carry the sentence, a DEFAULT
     * response strategy and skipIntentConfirm set to true. The map is created per call, so adding
     * entries affects only this request.
     */
    static ChatStreamRequestDTO buildRequest(String queryText, QuerySentence sentence, String chatSessionId) {
        ChatStreamRequestDTO streamRequest = new ChatStreamRequestDTO();
        streamRequest.setSessionId(chatSessionId);
        streamRequest.setQuery(queryText);
        streamRequest.setType(ChatRequestType.QUERY);
        Map<String, Object> params = new HashMap<>();
        params.put("responseStrategy", "DEFAULT");
        params.put("sentence", sentence);
        params.put("skipIntentConfirm", true);
        streamRequest.setParams(params);
        return streamRequest;
    }
}

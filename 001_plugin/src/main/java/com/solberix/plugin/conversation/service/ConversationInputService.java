package com.solberix.plugin.conversation.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.dto.input.QueryInputDTO;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import java.util.List;

public interface ConversationInputService {

    /**
     * Takes and returns a QuerySentence. The chat session id and AI function are passed alongside
     * it rather than read from the sentence.
     */
    QuerySentence cut(QuerySentence querySentence, String chatSessionId, AIFunction aiFunction);

    QueryOutputDTO recommendWords(QueryInputDTO queryInputDTO, String chatSessionId);

    List<QuerySentence> getHistorySentences(String sessionId, UserAuthority userAuthority);
}

/*
 * Contract for building recommendations for a sentence in a session at a cursor index within that
 * sentence.
 */
package com.solberix.plugin.conversation.recommand;

import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.ConversationSession;

public interface SentenceRecommender {

    QueryOutputDTO recommend(ConversationSession session, QuerySentence sentence, Integer index);
}

/*
 * Contract for producing recommendations from a subject session, a query sentence and a cursor
 * index.
 */
package com.solberix.plugin.conversation.recommand;

import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;

/**
 * 根据当前分词以及输入，决定如何推荐剩下的分词
 */
public interface SentenceRecommender {
    /**
     * In FineSentenceRecommender, the index selects the token it falls in.
     */
    QueryOutputDTO recommend(ConversationSubjectSession subjectSession, QuerySentence sentence, Integer index);
}

/*
 * Contract for a recommender bound to one word type. FineSentenceRecommender picks an
 * implementation by comparing getType with the token's type.
 */
package com.solberix.plugin.conversation.recommand;

import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.WordType;

public interface WordRecommender{
    /**
     * 只负责推荐分词，不负责拼句子
     *
     * @param sentence 当前分词前的句子
     */
    QueryOutputDTO recommend(ConversationSubjectSession subjectSession, QueryToken token, QuerySentence sentence);

    /**
     * The implementation whose type is UNK acts as the fallback when no other type matches.
     */
    WordType getType();
}

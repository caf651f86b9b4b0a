/*
 * Contract for recommending on a single token: getType names the WordType a recommender serves,
 * and FineSentenceRecommender calls recommend on the first one whose type equals the token's.
 */
package com.solberix.plugin.conversation.recommand;

import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.WordType;

public interface WordRecommender {

    QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token, QuerySentence sentence);

    WordType getType();
}

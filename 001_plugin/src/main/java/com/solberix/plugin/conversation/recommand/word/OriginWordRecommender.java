/*
 * Recommender for ORIGIN tokens: it does no schema lookup and returns the token together with
 * whatever the helper's index match finds for its text, leaving the suggestion list empty.
 */
package com.solberix.plugin.conversation.recommand.word;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.recommand.WordRecommender;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.WordType;

import java.util.Collections;
import java.util.List;

@AutoBind
public class OriginWordRecommender implements WordRecommender {
    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token,QuerySentence sentence) {
        // The sentence argument is unused; only the token text and the session reach the helper.
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(sessionInfo, token.getText(), 2);
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, Collections.emptyList());
    }

    @Override
    public WordType getType() {
        return WordType.ORIGIN;
    }
}

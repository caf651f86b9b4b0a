/*
 * Recommender for SWIFT_COMPUTE_TYPE tokens, following the common pattern: it echoes the token,
 * attaches the helper's matches on its text and leaves the suggestion list empty.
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
public class SwiftComputeTypeWordRecommender implements WordRecommender {
    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token,QuerySentence sentence) {
        // Neither the sentence nor the schema is consulted, so the lookup depends only on the
        // session and the token text.
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(sessionInfo, token.getText(), 2);
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, Collections.emptyList());
    }

    @Override
    public WordType getType() {
        return WordType.SWIFT_COMPUTE_TYPE;
    }
}

/*
 * Handles SLANG tokens the same way as the other plain recommenders here: the token's text goes to
 * the shared index-match helper, and the result is paired with the token with no extra
 * suggestions.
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
public class SlangRecommender implements WordRecommender {
    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token, QuerySentence sentence) {
        // Nothing here is specific to slang; changing the literal 2 in this call affects only
        // slang tokens.
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(sessionInfo, token.getText(), 2);
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, Collections.emptyList());
    }

    @Override
    public WordType getType() {
        return WordType.SLANG;
    }
}

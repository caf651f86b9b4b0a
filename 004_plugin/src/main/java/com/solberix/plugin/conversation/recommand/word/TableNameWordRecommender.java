/*
 * Turns a table name token into an output whose first list holds just that token, whose second
 * holds the helper's index matches for its text, and whose third is empty.
 */
package com.solberix.plugin.conversation.recommand.word;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.recommand.WordRecommender;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.WordType;

import java.util.Collections;
import java.util.List;

@AutoBind
public class TableNameWordRecommender implements WordRecommender {
    @Override
    public QueryOutputDTO recommend(ConversationSubjectSession subjectSession, QueryToken token, QuerySentence sentence) {
        // Only the token's own text is searched; the session is handed to the helper and the
        // sentence argument is ignored.
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(
                subjectSession, token.getText(), 2);
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, Collections.emptyList());
    }

    @Override
    public WordType getType() {
        return WordType.TABLE_NAME;
    }
}

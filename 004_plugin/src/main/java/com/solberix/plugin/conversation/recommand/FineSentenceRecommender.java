/*
 * Finds the sentence token that the cursor index falls in and hands it to the word recommender
 * registered for that token's type. If no recommender's type equals the token's type, it falls
 * back to the recommender of type UNK. The recommenders are collected once, from the conversation
 * context, into a static list that every call shares.
 */
package com.solberix.plugin.conversation.recommand;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.WordType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@AutoBind
public class FineSentenceRecommender implements SentenceRecommender {

    /**
     * Filled once when the class loads; the first recommender in this list whose type matches
     * wins.
     */
    private static final List<WordRecommender> WORD_RECOMMENDERS
            = new ArrayList<>(ConversationContext.getBeans(WordRecommender.class));

    @Override
    public QueryOutputDTO recommend(ConversationSubjectSession subjectSession,
            QuerySentence sentence, Integer index) {
        QueryToken token = null;
        for (QueryToken tokenInSentence : sentence.getTokens()) {
            // Tokens are scanned in order and the first whose end index plus one reaches the
            // cursor is taken. For example, with a token ending at 3, an index of 4 (just after
            // its last character) still selects it.
            if (index <= tokenInSentence.getEndIndex() + 1) {
                token = tokenInSentence;
                break;
            }
        }
        if (token == null) {
            // Reached when the sentence has no tokens or the index lies beyond the last token's
            // end plus one.
            throw new RuntimeException("index not expected");
        }
        for (WordRecommender wordRecommender : WORD_RECOMMENDERS) {
            if (Objects.equals(wordRecommender.getType(), token.getType())) {
                QueryOutputDTO recommend = wordRecommender.recommend(subjectSession, token, sentence);
                // Suggestions equal to the token's own text are removed only on this matched-type
                // path; the UNK fallback below returns its result as is.
                recommend.removeDuplicates(token.getText());
                return recommend;
            }
        }
        QueryToken finalToken = token;
        // Throws if no UNK-typed recommender was registered.
        WordRecommender unkRecommender = WORD_RECOMMENDERS.stream()
                .filter(wordRecommender -> wordRecommender.getType().equals(WordType.UNK))
                .findFirst().orElseThrow(() -> new RuntimeException("unk recommender not found"));
        return unkRecommender.recommend(subjectSession, finalToken, sentence);
    }
}

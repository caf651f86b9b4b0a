/*
 * Finds index matches for an unknown word by widening it into the run of unknown tokens before it
 * in the sentence. generateQueryTokenLists builds that run plus one boundary token, then every
 * suffix from longest to shortest; recommend joins each suffix's texts and returns the first the
 * helper matches, with that suffix as the first output list.
 */
package com.solberix.plugin.conversation.recommand.word;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.recommand.WordRecommender;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.WordType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@AutoBind
public class UnknownWordRecommender implements WordRecommender {
    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo subjectSession, QueryToken token, QuerySentence sentence) {
        List<List<QueryToken>> queryTokenLists = generateQueryTokenLists(token, sentence);
        // Longest candidates are tried first, so the widest matching phrase wins; if none match,
        // all three lists come back empty.
        for (List<QueryToken> queryTokenList : queryTokenLists) {
            String queryToken = transferTokensToString(queryTokenList);
            List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(
                    subjectSession, queryToken, 100);
            if (!wordIndexMatchTokens.isEmpty()) {
                return new QueryOutputDTO(queryTokenList, wordIndexMatchTokens, Collections.emptyList());
            }
        }
        return new QueryOutputDTO(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public WordType getType() {
        return WordType.UNK;
    }


    /**
     * The sentence must hold at least one token, otherwise get(0) below throws; if token is not
     * found by equals the walk starts at index 0, and if it occurs twice the last occurrence is
     * used because the loop never breaks.
     */
    private List<List<QueryToken>> generateQueryTokenLists(QueryToken token, QuerySentence sentence) {
        List<QueryToken> candidateQueryTokens = sentence.getTokens();
        List<QueryToken> queryContinueTokens = new ArrayList<>();
        int currentCandidateQueryIndex = 0;
        for (int i = 0; i < candidateQueryTokens.size(); i++) {
            if (candidateQueryTokens.get(i).equals(token)) {
                currentCandidateQueryIndex = i;
            }
        }
        queryContinueTokens.add(candidateQueryTokens.get(currentCandidateQueryIndex--));
        for (; currentCandidateQueryIndex >= 0; currentCandidateQueryIndex--) {
            QueryToken currentQueryToken = candidateQueryTokens.get(currentCandidateQueryIndex);
            if (!currentQueryToken.getType().equals(WordType.UNK)
                    && !currentQueryToken.getType().equals(WordType.UNK_VERB)
                    && !currentQueryToken.getType().equals(WordType.UNK_NOUN)) {
                break;
            } else {
                queryContinueTokens.add(currentQueryToken);
            }
        }

        // The index is still valid only when the backward walk stopped on a known-type token,
        // which is kept as a leading boundary. Example: [m METRIC, u1 UNK, u2 UNK_NOUN] with token
        // u2 collects u2, u1, then m, and reverses to [m, u1, u2].
        if (currentCandidateQueryIndex >= 0) {
            queryContinueTokens.add(candidateQueryTokens.get(currentCandidateQueryIndex));
        }
        Collections.reverse(queryContinueTokens);
        List<List<QueryToken>> result = new ArrayList<>();
        int n = queryContinueTokens.size();

        // Builds suffixes: [m, u1, u2] yields [m, u1, u2], [u1, u2], [u2].
        for (int i = 0; i < n; i++) {
            List<QueryToken> currentTokens = new ArrayList<>();
            for (int j = i; j < n; j++) {
                currentTokens.add(queryContinueTokens.get(j));
            }
            result.add(currentTokens);
        }
        return result;
    }

    /**
     * Texts are joined with no separator, so tokens 'a' and 'b' are searched as 'ab'.
     */
    private String transferTokensToString(List<QueryToken> querTokenList) {
        StringBuilder result = new StringBuilder();
        for (QueryToken token : querTokenList) {
            result.append(token.getText());
        }
        return result.toString();
    }

}

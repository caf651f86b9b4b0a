/*
 * Answers a recommendation request for a token of the NUMBER word type: the token's text goes to
 * the shared helper, and its hits come back alongside the token itself, with no further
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

/**
 * @description 通用的数字词推荐器
 */
@AutoBind
public class NumberWordRecommender implements WordRecommender {


    /**
     * 默认情况下，除非有特殊的统计机制，否则默认将频次最高的搜索项推荐出来
     *
     * @param sessionInfo session
     * @param token       待推荐词
     * @return 智能推荐结果
     */
    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token, QuerySentence sentence) {
        // Only the raw text of the token is used, with the literal 2 as the last argument; the
        // session is handed to the helper and the sentence is ignored.
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(sessionInfo, token.getText(), 2);
        // The third list stays empty for numbers, unlike the operator recommender, which fills it
        // with follow-up words.
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, Collections.emptyList());
    }

    @Override
    public WordType getType() {
        return WordType.NUMBER;
    }
}

/*
 * Serves STRING_FUNCTION_VALUE tokens by returning the token plus the index-match hits for its
 * text; nothing is derived from the schema or from the rest of the sentence.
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
 * @description 通用的字符函数词推荐器
 */
@AutoBind
public class StringFunctionValueWordRecommender implements WordRecommender {


    /**
     * 默认情况下，除非有特殊的统计机制，否则默认将频次最高的搜索项推荐出来
     *
     * @param sessionInfo session
     * @param token       待推荐词
     * @return 智能推荐结果
     */
    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token, QuerySentence sentence) {
        // The DTO is built from whatever the helper returns, so callers get a new result object
        // even when nothing matches.
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(sessionInfo, token.getText(), 2);
        // The token is wrapped in a one-element list to fit the DTO, and the third list stays
        // empty.
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, Collections.emptyList());
    }

    @Override
    public WordType getType() {
        return WordType.STRING_FUNCTION_VALUE;
    }
}

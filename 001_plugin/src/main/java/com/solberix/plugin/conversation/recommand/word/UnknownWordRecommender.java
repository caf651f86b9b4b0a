/*
 * Recovers suggestions for an unrecognized token by widening the query backwards. It collects the
 * run of unknown-type tokens ending at this token, plus the first recognized token before that
 * run. It then tries every suffix of the run from longest to shortest, joining the texts and
 * looking each one up with the helper. The first suffix with any hits wins; if none hit, all three
 * result lists are empty.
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
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token, QuerySentence sentence) {
        List<List<QueryToken>> QueryTokenLists = generateQueryTokenLists(token, sentence);
        // 在多个组合里寻找可以返回的内容
        for (List<QueryToken> queryTokenList : QueryTokenLists) {
            String queryToken = transferTokensToString(queryTokenList);
            // The longest combination is tried first, so a match using more context beats a
            // shorter tail; the limit here is 100 rather than the 2 the other recommenders pass.
            List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(sessionInfo, queryToken, 100);
            if (!wordIndexMatchTokens.isEmpty()) {
                // The matched token list, not the single input token, becomes the first list, so
                // the result records which span was used.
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
     * 需要从当前Token出发，向前取（并包括当前Token自身）所有的连续UNK内容生成queryToken列表，生成策略如下
     * 1. 该列表会取到所有向前UNK字符，加上当前字符本身，以及连续UNK之前的第一个非UNK字符
     * 2. 按照不同的起始位置计算，得到多个组合，每个组合都以当前字符结尾，效果如下，假设前面的连续为： [北京市,和包头的,经纬度] ，再加上当前字符：[是??] ，那么组合是：
     * 北京市和包头的经纬度是??，
     * 和包头的经纬度是??，
     * 经纬度是??，
     * 是??
     * 以上组合会返回List<List<Token>>，以供下一步比较使用
     *
     * @param token    当前搜索词
     * @param sentence 待搜索句子
     * @return 用于匹配的句子组合
     */
    private List<List<QueryToken>> generateQueryTokenLists(QueryToken token, QuerySentence sentence) {
        List<QueryToken> candidateQueryTokens = sentence.getTokens();
        List<QueryToken> queryContinueTokens = new ArrayList<>();
        int currentCandidateQueryIndex = 0;
        // 1. 先找到当前Token在句子中最后一次出现的索引位置
        for (int i = 0; i < candidateQueryTokens.size(); i++) {
            // Equality can hold at several positions, and the loop keeps the last one. If none
            // match, the index stays 0 and the walk starts from the sentence's first token.
            if (candidateQueryTokens.get(i).equals(token)) {
                currentCandidateQueryIndex = i;
            }
        }
        // Requires a non-empty token list, since with none this get throws
        // IndexOutOfBoundsException; the post-decrement moves the index to the neighbour on the
        // left.
        queryContinueTokens.add(candidateQueryTokens.get(currentCandidateQueryIndex--));
        // 2. 从当前那位置开始，往前处理，如果是UNK开头的词就全部加入集合，否则停止，但是该停止的位置的词要加入
        while (currentCandidateQueryIndex >= 0) {
            QueryToken currentQueryToken = candidateQueryTokens.get(currentCandidateQueryIndex);
            if (currentQueryToken.getType().equals(WordType.UNK)
                            || currentQueryToken.getType().equals(WordType.UNK_VERB)
                            || currentQueryToken.getType().equals(WordType.UNK_NOUN)
            ) {
                queryContinueTokens.add(currentQueryToken);
                // 正常往前走
                currentCandidateQueryIndex--;
            } else {
                break;
            }
        }
        // 2.5 最后一个不是UNK库的词也要加进来，否则无法得到组合
        if(currentCandidateQueryIndex >= 0){
            queryContinueTokens.add(candidateQueryTokens.get(currentCandidateQueryIndex));
        }
        // 3. 之前是反向加入的，需要反转一下List
        Collections.reverse(queryContinueTokens);
        // 4. 用双层循环，找到所有以当前Token结尾的组合，并返回,数量是 N
        List<List<QueryToken>> result = new ArrayList<>();
        int n = queryContinueTokens.size();
        // Gives n suffixes, each a fresh list: for A, u1, u2, t that is [A, u1, u2, t], [u1, u2,
        // t], [u2, t] and [t].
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
     * 将内容转换成字符形式
     *
     * @param querTokenList token列表
     * @return 字符形式的内容，直接ContCat起来
     */
    private String transferTokensToString(List<QueryToken> querTokenList) {
        // Texts are joined with no separator, so tokens "ab" and "c" become "abc" for the lookup.
        StringBuilder result = new StringBuilder();
        for (QueryToken token : querTokenList) {
            result.append(token.getText());
        }
        return result.toString();
    }
}

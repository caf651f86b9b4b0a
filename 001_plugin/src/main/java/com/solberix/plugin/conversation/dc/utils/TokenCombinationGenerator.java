/*
 * Expands a tokenized query into alternative token sequences. At each position the sequence keeps
 * the original token or uses one of its similar or fuzzy-match candidates. The full Cartesian
 * product is built recursively, sorted by a substitution cost, and cut to a maximum count.
 * Original tokens cost 0, similar words 1 and fuzzy matches 2, so the unchanged sentence always
 * sorts first.
 */
package com.solberix.plugin.conversation.dc.utils;

import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

/**
 * 组合token类
 */
public class TokenCombinationGenerator {

    /**
     * All combinations are built before truncation, so the work grows with the product of
     * per-token option counts: two editable tokens with 3 and 4 options give 12 lists even when
     * only 5 are returned. An empty input returns an empty list.
     */
    public static List<List<QueryToken>> generateCombinations(List<QueryToken> originalTokens, int maxCombinationCount) {

        List<CombinableQueryToken> tokens = originalTokens.stream().map(CombinableQueryToken::new).collect(Collectors.toList());
        List<List<QueryToken>> result = new ArrayList<>();
        if (tokens.isEmpty()) {
            return result;
        }

        // 提取所有可能选项的列表
        List<List<QueryToken>> allOptions = tokens.stream()
                .map(CombinableQueryToken::getAllOptionsInPriorityOrder)
                .collect(Collectors.toList());

        // 生成所有组合
        generateAllCombinations(allOptions, 0, new ArrayList<>(), result);

        // 按优先级排序
        sortCombinationsByPriority(result, tokens);

        // 返回前 maxCombinationCount 个组合
        return result.subList(0, Math.min(maxCombinationCount, result.size()));
    }

    // 递归生成所有组合
    private static void generateAllCombinations(List<List<QueryToken>> allOptions, int index, List<QueryToken> current, List<List<QueryToken>> result) {
        if (index == allOptions.size()) {
            // A copy is stored because current is the same list that later backtracking steps keep
            // changing.
            result.add(new ArrayList<>(current));
            return;
        }

        for (QueryToken option : allOptions.get(index)) {
            current.add(option);
            generateAllCombinations(allOptions, index + 1, current, result);
            // Dropping the last token restores current, so the next option at this position starts
            // from the same prefix.
            current.remove(current.size() - 1);
        }
    }

    // 按优先级排序组合
    private static void sortCombinationsByPriority(List<List<QueryToken>> combinations, List<CombinableQueryToken> tokens) {
        // List.sort is stable, so equal scores keep generation order. For A with similar [A1] and
        // B with fuzzy [B1], the result is AB(0), A1B(1), AB1(2), A1B1(3).
        combinations.sort((a, b) -> {
            int scoreA = calculatePriorityScore(a, tokens);
            int scoreB = calculatePriorityScore(b, tokens);
            return Integer.compare(scoreA, scoreB);
        });
    }

    // 计算组合的优先级分数
    private static int calculatePriorityScore(List<QueryToken> combination, List<CombinableQueryToken> tokens) {
        int score = 0;
        for (int i = 0; i < combination.size(); i++) {
            QueryToken word = combination.get(i);
            CombinableQueryToken token = tokens.get(i);
            // The similar list is checked first, so a word in both lists scores 1. An original
            // token scores 0 unless it equals an entry of its own lists.
            if (token.similarList.contains(word)) {
                score += 1; // 相似词
            } else if (token.fuzzMathList.contains(word)) {
                score += 2; // 模糊匹配词
            }
        }
        return score;
    }



    private static class CombinableQueryToken {
        private final QueryToken token;
        private final List<QueryToken> similarList;
        private final List<QueryToken> fuzzMathList;

        public CombinableQueryToken(QueryToken original) {
            this.token = original;
            if (token.getEditable()) {
                // Similar words count only when there are no fuzzy matches, so each editable token
                // adds one kind of candidate or the other. A non-editable token offers only
                // itself.
                similarList = CollectionUtils.isEmpty(token.getFuzzMatchList()) ? ListUtils.emptyIfNull(token.getSimilarList()) : Collections.emptyList();
                fuzzMathList = ListUtils.emptyIfNull(token.getFuzzMatchList());
            } else {
                similarList = new ArrayList<>();
                fuzzMathList = new ArrayList<>();
            }
        }

        public List<QueryToken> getAllOptionsInPriorityOrder() {
            List<QueryToken> options = new ArrayList<>();
            options.add(token);  // 原词
            options.addAll(similarList);  // 相似词
            options.addAll(fuzzMathList);  // 模糊匹配词
            return options;
        }

    }
}

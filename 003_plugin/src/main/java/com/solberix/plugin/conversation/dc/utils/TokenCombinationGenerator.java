/*
 * Expands a list of query tokens into alternative token sequences. Each editable token may be
 * swapped for its similar words or its fuzz-match words. Tokens are first wrapped with their
 * allowed options, and a capped Cartesian product is built in token order. The kept combinations
 * are then sorted by a score in which original words are best, similar words next and fuzz matches
 * last.
 */
package com.solberix.plugin.conversation.dc.utils;

import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

/**
 * 用于生成 QueryToken 的所有流程组合（实例列表）
 */
public class TokenCombinationGenerator {

    /**
     * 类内部使用类，用于指定优先级进行组合
     */
    private static class CombinableQueryToken {
        private final QueryToken token;
        private final List<QueryToken> similarList;
        private final List<QueryToken> fuzzMathList;

        public CombinableQueryToken(QueryToken original) {
            this.token = original;
            // An editable token with any fuzz matches drops its similar words entirely, so it
            // offers either similar or fuzzy options, never both. A non-editable token gets two
            // empty lists and can only appear as itself.
            if (token.getEditable()) {
                similarList = CollectionUtils.isEmpty(token.getFuzzMatchList()) ?
                        ListUtils.emptyIfNull(token.getSimilarList()) :
                        Collections.emptyList();
                fuzzMathList = ListUtils.emptyIfNull(token.getFuzzMatchList());
            } else {
                similarList = new ArrayList<>();
                fuzzMathList = new ArrayList<>();
            }
        }

        /**
         * The original token is always first, so every option list has at least one entry. The
         * first combination generated is therefore the unchanged input.
         */
        public List<QueryToken> getAllOptionsInPriorityOrder() {
            List<QueryToken> options = new ArrayList<>();
            options.add(token);                         // 原本的词语（最高优先级）
            options.addAll(similarList);                // 相似词
            options.addAll(fuzzMathList);               // 模糊匹配词（最低优先级）
            return options;
        }
    }

    /**
     * 生成这些词语的不同组合（考虑相似词和模糊匹配）
     *
     * @param originalTokens 原始分词结果
     * @param maxCombinationCount 最大生成量
     * @return 生成的组合，按照相似度优先级排序
     */
    public static List<List<QueryToken>> generateCombinations(List<QueryToken> originalTokens, int maxCombinationCount) {
        // 1. 将原始 Token 转换为内部支持组合的格式
        List<CombinableQueryToken> tokens = originalTokens.stream()
                .map(CombinableQueryToken::new)
                .collect(Collectors.toList());

        List<List<QueryToken>> result = new ArrayList<>();
        if (tokens.isEmpty()) {
            return result;
        }

        // 2. 生成所有组合（带有预生成上限）
        List<List<QueryToken>> allOptions = tokens.stream()
                .map(CombinableQueryToken::getAllOptionsInPriorityOrder)
                .collect(Collectors.toList());

        // The cap is applied while generating and before sorting. A combination cut off by the cap
        // is never ranked, even if it would have scored better than one that was kept.
        result = generateCombinationsWithLimit(allOptions, maxCombinationCount);

        // 3. 按照相似度进行优先级排序
        sortCombinationsByPriority(result, tokens);

        return result;
    }

    /**
     * 带有数量限制的组合生成
     */
    private static List<List<QueryToken>> generateCombinationsWithLimit(
            List<List<QueryToken>> allOptions, int maxResults) {

        List<List<QueryToken>> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(allOptions) || maxResults <= 0) {
            return result;
        }

        // 使用非递归方式生成，以便更好地控制数量
        result.add(new ArrayList<>()); // 初始空组合

        // Each pass appends one token's options to every kept prefix, in prefix order. For
        // example, with options [A, A1] and [B, B1, B2] and a cap of 4, the first pass gives [A]
        // and [A1]. The second gives [A,B], [A,B1], [A,B2] and [A1,B], then stops.
        for (List<QueryToken> options : allOptions) {
            List<List<QueryToken>> newResult = new ArrayList<>();

            for (List<QueryToken> combination : result) {
                for (QueryToken option : options) {
                    // Both breaks are needed: this one stops the inner option loop, and the check
                    // after it stops the outer prefix loop, so newResult never grows past
                    // maxResults.
                    if (newResult.size() >= maxResults) {
                        break;
                    }
                    List<QueryToken> newCombination = new ArrayList<>(combination);
                    newCombination.add(option);
                    newResult.add(newCombination);
                }
                if (newResult.size() >= maxResults) {
                    break;
                }
            }

            result = newResult;

            // 如果结果为空，提前退出循环
            if (result.isEmpty()) {
                break;
            }
        }

        // 确保不超过最大数量
        return result.size() > maxResults ? result.subList(0, maxResults) : result;
    }

    /**
     * 按优先级排序组合：
     * 原本词语 > 相似词 > 模糊匹配词
     */
    private static void sortCombinationsByPriority(
            List<List<QueryToken>> combinations, List<CombinableQueryToken> tokens) {

        // The scores are recomputed for each comparison. List.sort is stable, so combinations with
        // equal scores keep their generation order.
        combinations.sort((a, b) -> {
            int scoreA = calculatePriorityScore(a, tokens);
            int scoreB = calculatePriorityScore(b, tokens);
            return Integer.compare(scoreA, scoreB);
        });
    }

    /**
     * 计算组合的优先级分数（分数越低越优先）
     */
    private static int calculatePriorityScore(List<QueryToken> combination, List<CombinableQueryToken> tokens) {
        int score = 0;
        // Position i of a combination holds an option from token i, because each generation pass
        // appends exactly one option per token in order. Example: [A, B1] with B1 a similar word
        // scores 1, and [A1, B2] with A1 similar and B2 fuzzy scores 3.
        for (int i = 0; i < combination.size(); i++) {
            QueryToken word = combination.get(i);
            CombinableQueryToken token = tokens.get(i);

            if (token.similarList.contains(word)) {
                score += 1;  // 相似词，分数+1（较优先）
            } else if (token.fuzzMathList.contains(word)) {
                score += 2;  // 模糊匹配词，分数+2（最低优先级）
            } // 原始词语，不增加分数（最高优先级）
        }
        return score;
    }

}

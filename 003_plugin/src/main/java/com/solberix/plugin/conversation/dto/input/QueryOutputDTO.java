/*
 * Carries the replace, match and recommend token lists, and can prune the match and recommend
 * lists against a single query token.
 */
package com.solberix.plugin.conversation.dto.input;

import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.fr.stable.StringUtils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryOutputDTO {
    private List<QueryToken> replaceTokens;
    private List<QueryToken> matchTokens;
    private List<QueryToken> recommendTokens;


    /**
     * Both lists must be non-null and support removeIf. For example, query sales with match
     * [sales, region] and recommend [region, profit] leaves match [region] and recommend [profit].
     */
    public void removeDuplicates(String queryToken) {
        // 移除与 queryToken 相同的
        matchTokens.removeIf(t -> StringUtils.equals(t.getText(), queryToken));
        // 移除与 queryToken 相同的和匹配中存在的
        recommendTokens.removeIf(t -> StringUtils.equals(t.getText(), queryToken) ||
                matchTokens.stream().anyMatch(m -> StringUtils.equals(m.getText(), t.getText())));
    }
}

/*
 * Query response holding three token lists (replacements, matches and recommendations), with
 * Lombok accessors and constructors.
 */
package com.solberix.plugin.conversation.dto.input;

import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.fr.stable.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 查询接口出参
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueryOutputDTO {
    private List<QueryToken> replaceTokens;
    private List<QueryToken> matchTokens;
    private List<QueryToken> recommendTokens;
    /**
     * Removes match tokens whose text equals queryToken, then removes recommendations whose text
     * equals queryToken or repeats any remaining match text. Both lists must be non-null and
     * mutable. Example: for query "sales", with matches [sales, region] and recommendations
     * [sales, region, cost], the result is matches [region] and recommendations [cost].
     */
    public void removeDuplicates(String queryToken) {
        matchTokens.removeIf(t -> StringUtils.equals(t.getText(), queryToken));
        recommendTokens.removeIf(t -> StringUtils.equals(t.getText(), queryToken) ||
                // 匹配词中已有这个词，则去除相应的推荐词
                matchTokens.stream().anyMatch(m -> StringUtils.equals(m.getText(), t.getText())));
    }
}

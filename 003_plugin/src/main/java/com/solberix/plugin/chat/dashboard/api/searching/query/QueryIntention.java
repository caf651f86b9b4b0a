/*
 * Mutable holder, through Lombok @Data, for what interpretation extracts from one copilot
 * question; DashboardMetaSearcher and DashboardReranker both take it as input.
 */
package com.solberix.plugin.chat.dashboard.api.searching.query;

import com.solberix.plugin.chat.dashboard.bean.WeightedTerm;
import lombok.Data;

import java.util.List;
import java.util.Set;

@Data
public class QueryIntention {
    // copilot原始问题
    private String query;
    // 原问题切分后的tokens/terms
    private List<String> originalTerms;
    /**
     * Pairs each term with a weight, unlike the plain string lists in originalTerms and tokens.
     */
    private List<WeightedTerm> terms;
    private List<String> tokens;
    // 从CKM/CSM中，找到可能表示该分词的entryIds
    private Set<String> matchEntryIds;
    // reembedding后的索引
    private Float[] embeddings;
    // 从CKM/CSM中，找到可能表示该分词的terms
    private Set<String> matchResourceIds;

}

/*
 * Answers a query by exact lookup in each table's inverted index held by the bean. Each table
 * whose map has the query word as a key adds one result, and the merged list is deduplicated.
 */
package com.solberix.plugin.conversation.session.index.matcher;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordFieldInfoBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableInvertedIndexBean;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RecommendWordInvertedIndexMatcher implements RecommendWordMatcher {
    private final SubjectWordIndexBean subjectWordTrieBean;

    public RecommendWordInvertedIndexMatcher(SubjectWordIndexBean subjectWordTrieBean) {
        this.subjectWordTrieBean = subjectWordTrieBean;
    }

    @Override
    public List<WordMatchResultBean> query(String word) {
        List<WordMatchResultBean> results = new ArrayList<>();
        for (WordTableInvertedIndexBean tableInvertedIndexBean : this.subjectWordTrieBean.getTableInvertedIndexBeans()) {
            Map<String, List<WordFieldInfoBean>> rootInvertedIndexMap = tableInvertedIndexBean.getInvertedIndexMap();
            for (Map.Entry<String, List<WordFieldInfoBean>> entry : rootInvertedIndexMap.entrySet()) {
                String indexWord = entry.getKey();
                // Only exact, case-sensitive equality counts, so a partial word returns nothing,
                // unlike the trie matchers. A null word throws here as soon as any table has an
                // entry.
                if (word.equals(indexWord)) {
                    List<WordFieldInfoBean> wordList = entry.getValue();
                    if (CollectionUtils.isNotEmpty(wordList)) {
                        // The result word comes from the first field info of the list rather than
                        // from the query, and a list that fails isNotEmpty adds no result.
                        results.add(new WordMatchResultBean(wordList.get(0).getWord(), wordList));
                    }
                }
            }
        }
        // distinct relies on WordMatchResultBean.equals, so the same word found in two tables
        // stays twice unless those two beans compare equal.
        return results.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public WordIndexType getWordIndexType() {
        return this.subjectWordTrieBean.getWordIndexType();
    }
}

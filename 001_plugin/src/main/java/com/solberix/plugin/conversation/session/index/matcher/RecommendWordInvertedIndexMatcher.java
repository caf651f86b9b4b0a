/*
 * Looks up a word as an exact key in each per-table inverted index of one subject's word index,
 * and collects one match for each table with a non-empty entry. Each match takes its word from the
 * first field info in the list and carries the whole list. Duplicates are dropped at the end.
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

/**
 * Recommended word invert index matcher.
 */
public class RecommendWordInvertedIndexMatcher implements RecommendWordMatcher {
    private final SubjectWordIndexBean subjectWordTrieBean;

    public RecommendWordInvertedIndexMatcher(SubjectWordIndexBean subjectWordTrieBean) {
        this.subjectWordTrieBean = subjectWordTrieBean;
    }

    @Override
    public List<WordMatchResultBean> query(String word) {
        List<WordMatchResultBean> results = new ArrayList<>();
        for (WordTableInvertedIndexBean tableInvertedIndexBean : subjectWordTrieBean.getTableInvertedIndexBeans()) {
            Map<String, List<WordFieldInfoBean>> rootInvertedIndexMap = tableInvertedIndexBean.getInvertedIndexMap();
            // 尝试完全匹配
            List<WordFieldInfoBean> wordList = rootInvertedIndexMap.get(word);
            // A missing key (null) and an empty list are both skipped. Only exact keys match;
            // there is no prefix or partial matching.
            if (CollectionUtils.isNotEmpty(wordList)) {
                results.add(new WordMatchResultBean(wordList.get(0).getWord(), wordList));
            }
        }
        // distinct keeps the first occurrence in table order and relies on WordMatchResultBean's
        // equals and hashCode, so equal results from different tables collapse into one.
        return results.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public WordIndexType getWordIndexType() {
        // Reports the index type stored on the bean, not a fixed value.
        return subjectWordTrieBean.getWordIndexType();
    }
}

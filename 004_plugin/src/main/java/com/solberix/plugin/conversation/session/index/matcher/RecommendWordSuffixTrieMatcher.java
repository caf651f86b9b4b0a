/*
 * Finds indexed words that end with the query by searching each table's suffix trie, whose words
 * are stored reversed, and merging the hits.
 */
package com.solberix.plugin.conversation.session.index.matcher;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableTrieBean;
import com.solberix.plugin.conversation.type.WordIndexType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecommendWordSuffixTrieMatcher extends RecommendWordTrieMatcher {
    private final SubjectWordIndexBean subjectWordTrieBean;

    public RecommendWordSuffixTrieMatcher(SubjectWordIndexBean subjectWordTrieBean) {
        this.subjectWordTrieBean = subjectWordTrieBean;
    }

    @Override
    public List<WordMatchResultBean> query(String word) {
        List<WordMatchResultBean> results = new ArrayList<>();
        for (WordTableTrieBean trie : this.subjectWordTrieBean.getTableSuffixTrieBeans()) {
            // With isSuffix true, a query such as le is looked up as el, and a stored elppa comes
            // back as apple.
            results.addAll(queryWordOrReverseWord(trie, word, true));
        }
        // Repeats across tables are dropped only where WordMatchResultBean.equals holds between
        // them.
        return results.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public WordIndexType getWordIndexType() {
        return this.subjectWordTrieBean.getWordIndexType();
    }
}

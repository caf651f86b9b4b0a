/*
 * Finds indexed words that begin with the query by walking each table's prefix trie in turn and
 * merging the hits into one deduplicated list.
 */
package com.solberix.plugin.conversation.session.index.matcher;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableTrieBean;
import com.solberix.plugin.conversation.type.WordIndexType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecommendWordPrefixTrieMatcher extends RecommendWordTrieMatcher {
    private final SubjectWordIndexBean subjectWordTrieBean;

    public RecommendWordPrefixTrieMatcher(SubjectWordIndexBean subjectWordTrieBean) {
        this.subjectWordTrieBean = subjectWordTrieBean;
    }

    @Override
    public List<WordMatchResultBean> query(String word) {
        List<WordMatchResultBean> results = new ArrayList<>();
        for (WordTableTrieBean trie : this.subjectWordTrieBean.getTablePrefixTrieBeans()) {
            // isSuffix is false, so the query is matched as written and the collected words are
            // returned without reversal.
            results.addAll(queryWordOrReverseWord(trie, word, false));
        }
        // Tables are searched in the bean's order, and results keep that order after distinct
        // removes repeats found in several tables.
        return results.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public WordIndexType getWordIndexType() {
        return this.subjectWordTrieBean.getWordIndexType();
    }
}

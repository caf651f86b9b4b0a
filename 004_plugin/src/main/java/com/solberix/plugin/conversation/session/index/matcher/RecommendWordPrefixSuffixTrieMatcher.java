/*
 * Queries the prefix tries and the reversed-word suffix tries of every table, so one query can
 * match words that start with it or end with it.
 */
package com.solberix.plugin.conversation.session.index.matcher;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordTableTrieBean;
import com.solberix.plugin.conversation.type.WordIndexType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecommendWordPrefixSuffixTrieMatcher extends RecommendWordTrieMatcher {
    private final SubjectWordIndexBean subjectWordTrieBean;

    public RecommendWordPrefixSuffixTrieMatcher(SubjectWordIndexBean subjectWordTrieBean) {
        this.subjectWordTrieBean = subjectWordTrieBean;
    }

    @Override
    public List<WordMatchResultBean> query(String word) {
        List<WordMatchResultBean> results = new ArrayList<>();
        for (WordTableTrieBean trie : this.subjectWordTrieBean.getTablePrefixTrieBeans()) {
            results.addAll(queryWordOrReverseWord(trie, word, false));
        }
        for (WordTableTrieBean trie : this.subjectWordTrieBean.getTableSuffixTrieBeans()) {
            // Suffix hits are appended after all prefix hits. For example, with the query sale,
            // sales would come from a prefix trie and wholesale from a suffix trie, both in one
            // list.
            results.addAll(queryWordOrReverseWord(trie, word, true));
        }
        // A word reached through both kinds of trie is dropped as a repeat only if
        // WordMatchResultBean.equals treats the two beans as equal.
        return results.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public WordIndexType getWordIndexType() {
        return this.subjectWordTrieBean.getWordIndexType();
    }
}

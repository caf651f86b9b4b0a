/*
 * Common interface for looking up recommended words in a built word index and reporting which
 * index type it serves.
 */
package com.solberix.plugin.conversation.session.index.matcher;

import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.type.WordIndexType;

import java.util.List;

public interface RecommendWordMatcher {
    List<WordMatchResultBean> query(String word);

    WordIndexType getWordIndexType();
}

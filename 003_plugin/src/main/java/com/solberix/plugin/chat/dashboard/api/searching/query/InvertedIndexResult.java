/*
 * Keyword-index hit for one meta: a score plus Highlight entries naming the widget fields and
 * values that matched.
 */
package com.solberix.plugin.chat.dashboard.api.searching.query;

import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;

import java.util.List;

public interface InvertedIndexResult {
    SubjectResourceMetaInfo getMeta();

    Double getScore();

    /**
     * 通过高亮语法，返回检索到的字段/具体值
     *
     * @return
     */
    List<Highlight> getHighlights();

}

/*
 * Contract for counting words per subject and table, and for reading back a subject's frequent
 * words narrowed to tables and a word type.
 */
package com.solberix.plugin.conversation.word;

import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.type.WordType;

import java.util.List;

public interface WordFrequencyService {
    void addCount(String subjectId, String tableId, String word, WordType wordType);

    List<SubjectWordFrequencyBean> getFrequentWords(String subjectId, List<String> tableIds, WordType wordType);
}

/*
 * Contract for per-subject word counting: reading all counts of a subject, finding one word's
 * record by table, field, word and type, and raising counts.
 */
package com.solberix.plugin.conversation.recommand.statistician;

import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.type.WordType;

import java.util.List;
import java.util.Optional;

public interface SubjectWordFrequencyStatistician {

    /**
     * 获取到某个主题下的所有词频，未排序
     */
    List<SubjectWordFrequencyBean> getSubjectWordFrequencyList(String subjectId);

    Optional<SubjectWordFrequencyBean> getFieldWordFrequency(String subjectId, String tableId, String fieldName,
            String word,
            WordType type);

    void incrementWordFrequency(String subjectId, String tableId, String fieldName, String word, WordType type);

    /**
     * The basic form leaves out table and field; FineSubjectWordFrequencyStatistician passes null
     * for both.
     */
    void incrementBasicWordFrequency(String subjectId, String word, WordType type);

}

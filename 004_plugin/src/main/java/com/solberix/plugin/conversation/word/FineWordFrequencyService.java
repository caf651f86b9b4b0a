/*
 * Answers frequent-word lookups by taking every word-frequency entry the statistician holds for a
 * subject and keeping only those whose table id is in the requested list and whose type equals the
 * requested word type.
 */
package com.solberix.plugin.conversation.word;

import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.recommand.statistician.FineSubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.recommand.statistician.SubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.type.WordType;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FineWordFrequencyService implements WordFrequencyService{
    /**
     * Fetched once per service from the static accessor, and every lookup reads from it.
     */
    private final SubjectWordFrequencyStatistician subjectWordFrequencyStatistician = FineSubjectWordFrequencyStatistician.getStatistician();
    @Override
    public void addCount(String subjectId, String tableId, String word, WordType wordType) {

    }

    @Override
    public List<SubjectWordFrequencyBean> getFrequentWords(String subjectId, List<String> tableIds, WordType wordType) {
        List<SubjectWordFrequencyBean> subjectWordFrequencyList = subjectWordFrequencyStatistician.getSubjectWordFrequencyList(subjectId);
        // Result order follows the statistician's list. An empty tableIds list gives an empty
        // result, and because Objects.equals is used, a null wordType matches only entries whose
        // type is also null.
        return subjectWordFrequencyList.stream().filter(subjectWordFrequencyBean -> tableIds.contains(subjectWordFrequencyBean.getTableId()) &&
                Objects.equals(wordType, subjectWordFrequencyBean.getType())).collect(Collectors.toList());
    }
}

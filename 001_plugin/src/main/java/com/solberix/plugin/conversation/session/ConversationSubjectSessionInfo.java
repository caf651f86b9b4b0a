/*
 * Per-subject data a conversation session holds for each available subject: schema, domain
 * questions, a word-index search, report pool, preload data and field configs, and its memory
 * footprint. It also carries a word-frequency counter. FineConversationSession sums
 * getResidentMemorySize over these objects to get its own size.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.type.WordType;

import java.util.List;
import java.util.Optional;

public interface ConversationSubjectSessionInfo {
    String getSubjectId();

    WordFrequencyStatistician wordFrequencyStatistician();

    SubjectSchemaBean getSchemaBean();

    List<DomainQuestionBean> getDomainQuestionBeanList();

    /**
     * Looks a word up in this subject's word index and returns the matches.
     */
    List<WordMatchResultBean> searchInSubjectWordIndex(String word);

    FineReportPool getFineReportPool();

    WordIndexType getWordIndexType();

    boolean getWordIndexSuccess();

    List<PreLoadFieldConfigDTO> getPreLoadFieldConfig();

    /**
     * Added up over all available subjects by FineConversationSession.refreshResidentMemorySize.
     */
    long getResidentMemorySize();

    /**
     * 获取预加载信息
     * @return
     */
    PreloadSubjectBean getPreloadBean();

    /**
     * Word counters keyed by word and type. Field counts also carry the table id and the field
     * name.
     */
    interface WordFrequencyStatistician {
        List<SubjectWordFrequencyBean> getSubjectWordFrequencyList();

        /**
         * Looks up a field-level counter by table id, field name, word and type; the result is
         * empty when no such counter exists.
         */
        Optional<SubjectWordFrequencyBean> getSubjectWordFrequency(String tableId, String fieldName, String word, WordType wordType);

        /**
         * Counts a word seen in a specific table field, unlike the basic counter below, which has
         * no table or field.
         */
        void incrementFieldWordFrequency(String tableId, String fieldName, String word, WordType addType);

        void incrementBasicWordFrequency(String word, WordType wordType);
    }

}

/*
 * Holds the per-subject data that a conversation uses: the subject schema, domain questions,
 * preload configuration, report pool, resident memory size and an optional word-index matcher.
 * Word-frequency tracking is delegated to the statistician returned by
 * FineSubjectWordFrequencyStatistician.getStatistician(). An inner adapter supplies this
 * instance's subjectId on each call to it. A null matcher means no word index: searches return an
 * empty list, getWordIndexSuccess reports false and the index type falls back to DEFAULT. Lombok
 * @Data adds getters, equals, hashCode and toString alongside the explicit overrides.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.recommand.statistician.FineSubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.recommand.statistician.SubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.session.index.matcher.RecommendWordMatcher;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.type.WordType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import org.jetbrains.annotations.NotNull;

/**
 * 主题会话信息
 */
@Data
public class FineConversationSubjectSessionInfo implements ConversationSubjectSessionInfo {
    /**
     * Every call to the frequency statistician is scoped by this value.
     */
    private final String subjectId;


    /**
     * 主题内词频统计
     */
    private final WordFrequencyStatistician wordFrequencyStatistician = new SubjectSessionWordFrequencyStatistician();

    /**
     * A non-static inner class, so it can reach the outer subjectId and the outer statistician.
     */
    private class SubjectSessionWordFrequencyStatistician implements WordFrequencyStatistician {

        @Override
        public List<SubjectWordFrequencyBean> getSubjectWordFrequencyList() {
            return subjectWordFrequencyStatistician.getSubjectWordFrequencyList(subjectId);
        }

        @Override
        public Optional<SubjectWordFrequencyBean> getSubjectWordFrequency(String tableId, String fieldName, String word, WordType type) {
            return subjectWordFrequencyStatistician.getFieldWordFrequency(subjectId, tableId, fieldName, word, type);
        }

        @Override
        public void incrementFieldWordFrequency(String tableId, String fieldName, String word, WordType type) {
            subjectWordFrequencyStatistician.incrementWordFrequency(subjectId, tableId, fieldName, word, type);
        }

        @Override
        public void incrementBasicWordFrequency(String word, WordType type) {
            // Basic words are counted only for types the statistician reports as frequent, and
            // other types are dropped without notice. Field-level increments have no such filter.
            if (FineSubjectWordFrequencyStatistician.isFrequentWordType(type)) {
                subjectWordFrequencyStatistician.incrementBasicWordFrequency(subjectId, word, type);
            }
        }
    }

    private final SubjectWordFrequencyStatistician subjectWordFrequencyStatistician = FineSubjectWordFrequencyStatistician.getStatistician();

    /**
     * 主题内词典
     */
    private final RecommendWordMatcher recommendWordMatcher;


    /**
     * 主题模型
     */
    private final SubjectSchemaBean schemaBean;

    @NotNull
    private final List<DomainQuestionBean> domainQuestionBeanList;

    private final List<PreLoadFieldConfigDTO> preLoadFieldConfigs;

    private final FineReportPool fineReportPool;
    private final long residentMemorySize;

    private final PreloadSubjectBean preloadSubjectBean;


    public FineConversationSubjectSessionInfo(String subjectId, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs, RecommendWordMatcher recommendWordMatcher, SubjectSchemaBean schemaBean,
                                              @NotNull List<DomainQuestionBean> domainQuestionBeanList, FineReportPool fineReportPool, long residentMemorySize,
                                              PreloadSubjectBean preloadSubjectBean) {
        this.subjectId = subjectId;
        this.preLoadFieldConfigs = preLoadFieldConfigDTOs;
        this.recommendWordMatcher = recommendWordMatcher;
        this.schemaBean = schemaBean;
        this.domainQuestionBeanList = domainQuestionBeanList;
        this.fineReportPool = fineReportPool;
        this.residentMemorySize = residentMemorySize;
        this.preloadSubjectBean = preloadSubjectBean;
    }


    @Override
    public String getSubjectId() {
        return subjectId;
    }

    @Override
    public WordFrequencyStatistician wordFrequencyStatistician() {
        return wordFrequencyStatistician;
    }


    @Override
    public SubjectSchemaBean getSchemaBean() {
        return schemaBean;
    }

    @NotNull
    @Override
    public List<DomainQuestionBean> getDomainQuestionBeanList() {
        return domainQuestionBeanList;
    }

    @Override
    public List<WordMatchResultBean> searchInSubjectWordIndex(String word) {
        // word index未启用时返回空列表
        if (recommendWordMatcher != null) {
            List<WordMatchResultBean> results = recommendWordMatcher.query(word);
            // removeIf changes the lists inside the beans the matcher returned, not copies. For
            // example, searching "sales" with entries (word "sales", field "region") and (word
            // "sale", field "amount") keeps only the second. A result whose entries are all
            // removed is then filtered out.
            return results.stream()
                    .peek(result -> result.getWordFieldInfoBeans().removeIf(wordFieldInfoBean -> wordFieldInfoBean.getWord().equals(word) || wordFieldInfoBean.getFieldName().equals(word)))
                    .filter(result -> !result.getWordFieldInfoBeans().isEmpty())
                    .collect(Collectors.toList());
        }
        // Returns a new mutable list, so callers may add to the result in both branches.
        return new ArrayList<>();

    }

    @Override
    public FineReportPool getFineReportPool() {
        return fineReportPool;
    }

    @Override
    public boolean getWordIndexSuccess() {
        // Reports only whether a matcher exists, not whether any query against it succeeds.
        return recommendWordMatcher != null;
    }

    @Override
    public List<PreLoadFieldConfigDTO> getPreLoadFieldConfig() {
        return preLoadFieldConfigs;
    }

    @Override
    public WordIndexType getWordIndexType() {
        if (recommendWordMatcher == null) {
            return WordIndexType.DEFAULT;
        }
        return recommendWordMatcher.getWordIndexType();
    }


    @Override
    public PreloadSubjectBean getPreloadBean() {
        return preloadSubjectBean;
    }

}

/*
 * Builds the suggestions shown after a dimension enum token. For each model the sentence refers
 * to, it takes up to two frequent metric fields and the frequent enum values, using the subject's
 * word-frequency list. It then drops any suggestion whose text equals the token's own and adds
 * index matches for the token's text. The result goes back as one QueryOutputDTO. getType reports
 * DIMENSION_ENUM as the word type this recommender handles.
 */
package com.solberix.plugin.conversation.recommand.word;

import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.recommand.WordRecommender;
import com.solberix.plugin.conversation.recommand.statistician.FineSubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.recommand.statistician.SubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.WordType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

/**
 * Recommender for dimension enum tokens. An enum value is usually followed by what to measure, so
 * it suggests metrics and further enum values from every model the sentence refers to.
 */
@AutoBind
public class DimensionEnumRecommender implements WordRecommender {

    /**
     * Taken once per instance from the statistician's static getter and reused on every call.
     */
    private final SubjectWordFrequencyStatistician wordFrequencyStatistician = FineSubjectWordFrequencyStatistician.getStatistician();

    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token, QuerySentence sentence) {
        SubjectSchemaBean schemaBean = sessionInfo.getSchemaBean();
        // Read once per call, then shared by every model in the loop below.
        List<SubjectWordFrequencyBean> subjectWordFrequencyList = wordFrequencyStatistician.getSubjectWordFrequencyList(schemaBean.getSubjectId());
        // If the sentence names no model, the loop does nothing, and only the token and its index
        // matches come back.
        List<SubjectModelSchemaBean> modelIdsInSentence = WordRecommenderHelper.getModelIdsInSentence(schemaBean, token, sentence);
        List<QueryToken> metrics = new ArrayList<>();
        List<QueryToken> dimensionEnumWords = new ArrayList<>();
        for (SubjectModelSchemaBean modelSchemaBean : modelIdsInSentence) {
            // At most 2 frequent metric fields per model.
            List<TableFieldDataBean> metricWords = WordRecommenderHelper.getFrequentWords(modelSchemaBean,
                    subjectWordFrequencyList, 2, WordType.METRIC, FieldType.Metric);
            // Each frequent field becomes a metric token built from its table id, field name and
            // transfer name; metrics from all models pile up in one list.
            metrics.addAll(metricWords.stream().map(f -> QueryToken
                    .createMetric(f.getTableId(), f.getFieldData().getField().getName(), f.getFieldData().getField()
                            .getTransferName())).collect(Collectors.toList()));
            // Narrows the same subject list to its DIMENSION_ENUM entries before enum values are
            // picked from this model.
            List<SubjectWordFrequencyBean> subjectWordFrequencyBeans =
                    WordRecommenderHelper.getWordTypeFrequentBean(subjectWordFrequencyList, WordType.DIMENSION_ENUM);
            // The helper appends into dimensionEnumWords, so the enum values of every model
            // collect in that one list.
            WordRecommenderHelper.recommendDimensionEnums(modelSchemaBean, dimensionEnumWords, subjectWordFrequencyBeans);
        }
        // Metrics come first, then the enum values. The token's own text is not suggested again.
        List<QueryToken> allTokens = ListUtils.union(metrics, dimensionEnumWords.stream()
                .filter(t -> !t.getText().equals(token.getText())).collect(Collectors.toList()));
        // Index matches for the token's text, ordered by frequency, with 2 passed as the helper's
        // count argument.
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(
                sessionInfo, token.getText(), 2);
        // Example: the token "East", with enum words [East, West] and metrics [m1, m2], gives the
        // suggestions [m1, m2, West]. The DTO holds the token alone, then the index matches, then
        // these suggestions.
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, allTokens);
    }

    @Override
    public WordType getType() {
        return WordType.DIMENSION_ENUM;
    }
}

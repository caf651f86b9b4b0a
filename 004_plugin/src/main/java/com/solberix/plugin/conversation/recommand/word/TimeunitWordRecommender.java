/*
 * Suggests what can follow a time unit token: for every schema model the helper links to the
 * sentence, it gathers frequent metric and dimension fields, dimension enum values and date
 * ranges, using the subject's word-frequency list for ranking. Results from all models are
 * collected into four separate buckets and concatenated in a fixed order, then returned beside the
 * index matches for the token's text.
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
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.WordType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

@AutoBind
public class TimeunitWordRecommender implements WordRecommender {

    /**
     * Statistician obtained from the static accessor; it supplies the per-subject frequency list
     * read on each call.
     */
    private final SubjectWordFrequencyStatistician wordFrequencyStatistician = FineSubjectWordFrequencyStatistician.getStatistician();

    @Override
    public QueryOutputDTO recommend(ConversationSubjectSession subjectSession, QueryToken token, QuerySentence sentence) {
        SubjectSchemaBean schemaBean = subjectSession.getSchemaBean();
        // Fetched once per call before the model loop, so every model is ranked against the same
        // list.
        List<SubjectWordFrequencyBean> subjectWordFrequencyList = wordFrequencyStatistician.getSubjectWordFrequencyList(schemaBean.getSubjectId());
        List<SubjectModelSchemaBean> modelIdsInSentence = WordRecommenderHelper.getModelIdsInSentence(schemaBean, token, sentence);
        // Separate buckets keep the output grouped by kind: with two models that each give two
        // metrics and two dimensions, the result starts with four metrics followed by four
        // dimensions rather than alternating per model.
        List<QueryToken> metrics = new ArrayList<>();
        List<QueryToken> dimensions = new ArrayList<>();
        List<QueryToken> dimensionEnumWords = new ArrayList<>();
        List<QueryToken> dateRanges = new ArrayList<>();
        for (SubjectModelSchemaBean modelSchemaBean : modelIdsInSentence) {
            List<TableFieldDataBean> metricWords = WordRecommenderHelper.getFrequentWords(modelSchemaBean,
                    subjectWordFrequencyList, 2, WordType.METRIC, FieldType.Metric);
            // Each field becomes a metric token built from its table id, field name and transfer
            // name.
            metrics.addAll(metricWords.stream().map(f -> QueryToken
                    .createMetric(f.getTableId(), f.getFieldData().getField().getName(), f.getFieldData().getField()
                            .getTransferName())).collect(Collectors.toList()));

            List<TableFieldDataBean> dimensionWords = WordRecommenderHelper.getFrequentWords(modelSchemaBean,
                    subjectWordFrequencyList, 2, WordType.DIMENSION, FieldType.Dimension);
            dimensions.addAll(dimensionWords.stream().map(f -> QueryToken
                    .createDimension(f.getTableId(), f.getFieldData().getField().getName(),
                            f.getFieldData().getField().getTransferName())).collect(Collectors.toList()));
            List<SubjectWordFrequencyBean> subjectWordFrequencyBeans =
                    WordRecommenderHelper.getWordTypeFrequentBean(subjectWordFrequencyList, WordType.DIMENSION_ENUM);
            // This overload takes no numeric argument, unlike the call with 6 in
            // OperatorWordRecommender.
            WordRecommenderHelper.recommendDimensionEnums(modelSchemaBean, dimensionEnumWords, subjectWordFrequencyBeans);
            List<SubjectWordFrequencyBean> dateRangeFrequentWords
                    = WordRecommenderHelper.getWordTypeFrequentBean(subjectWordFrequencyList, WordType.DATE_RANGE);
            // Date ranges use beans filtered to WordType.DATE_RANGE and go into their own bucket.
            WordRecommenderHelper.recommendDateRanges(modelSchemaBean, dateRanges, dateRangeFrequentWords);
        }
        // ListUtils.union copies both lists into a new ArrayList, so the addAll calls below extend
        // it without touching metrics or dimensions.
        List<QueryToken> allTokens = ListUtils.union(metrics, dimensions);
        allTokens.addAll(dimensionEnumWords);
        allTokens.addAll(dateRanges);
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(
                subjectSession, token.getText(), 2);
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, allTokens);
    }

    @Override
    public WordType getType() {
        return WordType.TIMEUNIT;
    }
}

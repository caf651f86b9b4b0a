/*
 * Suggests what may follow a time-unit token. For every model the helper finds for the sentence,
 * it gathers frequent metrics, dimensions, dimension enum values and date ranges, using the
 * subject's word-frequency list from the shared statistician. The per-model results accumulate in
 * four lists. These are joined in a fixed order (metrics, dimensions, enums, then date ranges) and
 * returned with the helper's index-match hits on the token text.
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

@AutoBind
public class TimeunitWordRecommender implements WordRecommender {

    /**
     * Same statistician source as the operator recommender, fetched once per instance.
     */
    private final SubjectWordFrequencyStatistician wordFrequencyStatistician = FineSubjectWordFrequencyStatistician.getStatistician();

    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token,QuerySentence sentence) {
        SubjectSchemaBean schemaBean = sessionInfo.getSchemaBean();
        // Fetched once before the loop and reused for every model, since the list is requested by
        // subject id rather than by model.
        List<SubjectWordFrequencyBean> subjectWordFrequencyList = wordFrequencyStatistician.getSubjectWordFrequencyList(schemaBean.getSubjectId());

        // These are model schema beans chosen by the helper from the schema, token and sentence;
        // when there are none, the loop is skipped and only the index-match hits are returned,
        // with an empty suggestion list.
        List<SubjectModelSchemaBean> modelIdsInSentence = WordRecommenderHelper.getModelIdsInSentence(schemaBean, token, sentence);

        List<QueryToken> metrics = new ArrayList<>();
        List<QueryToken> dimensions = new ArrayList<>();
        List<QueryToken> dimensionEnumWords = new ArrayList<>();
        List<QueryToken> dateRanges = new ArrayList<>();
        // 推荐指标、维度、枚举值、日期类型
        for (SubjectModelSchemaBean modelSchemaBean : modelIdsInSentence) {
            // Metric fields of this model are picked using METRIC-type frequencies, with 2 passed
            // as the third argument. Each is then turned into a metric token built from its table
            // id, field name and transfer name.
            List<TableFieldDataBean> metricWords = WordRecommenderHelper.getFrequentWords(
                    modelSchemaBean,
                    subjectWordFrequencyList,
                    2,
                    WordType.METRIC,
                    FieldType.Metric
            );
            metrics.addAll(metricWords.stream().map(f -> {
                return QueryToken.createMetric(f.getTableId(), f.getFieldData().getField().getName(), f.getFieldData().getField().getTransferName());
            }).collect(Collectors.toList()));
            // This asks for DIMENSION words of FieldType.Dimension, not only date fields.
            List<TableFieldDataBean> dimensionWords = WordRecommenderHelper.getFrequentWords(
                    modelSchemaBean,
                    subjectWordFrequencyList,
                    2,
                    WordType.DIMENSION,
                    FieldType.Dimension
            );
            dimensions.addAll(dimensionWords.stream().map(f -> {
                return QueryToken.createDimension(f.getTableId(), f.getFieldData().getField().getName(), f.getFieldData().getField().getTransferName());
            }).collect(Collectors.toList()));
            // The DIMENSION_ENUM and DATE_RANGE filters do not depend on the model, so each
            // iteration recomputes the same filtered lists; only the model handed to the helper
            // differs.
            List<SubjectWordFrequencyBean> subjectWordFrequencyBeans = WordRecommenderHelper.getWordTypeFrequentBean(subjectWordFrequencyList, WordType.DIMENSION_ENUM);
            WordRecommenderHelper.recommendDimensionEnums(modelSchemaBean, dimensionEnumWords, subjectWordFrequencyBeans);
            List<SubjectWordFrequencyBean> dateRangeFrequentWords = WordRecommenderHelper.getWordTypeFrequentBean(subjectWordFrequencyList, WordType.DATE_RANGE);
            WordRecommenderHelper.recommendDateRanges(modelSchemaBean, dateRanges, dateRangeFrequentWords);
        }

        // ListUtils.union returns a new list, so the addAll calls below leave metrics and
        // dimensions untouched.
        List<QueryToken> allTokens = ListUtils.union(metrics, dimensions);
        allTokens.addAll(dimensionEnumWords);
        allTokens.addAll(dateRanges);
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(sessionInfo, token.getText(), 2);
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, allTokens);
    }

    @Override
    public WordType getType() {
        return WordType.TIMEUNIT;
    }
}

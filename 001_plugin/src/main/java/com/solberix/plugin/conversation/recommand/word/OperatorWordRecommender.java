/*
 * Builds suggestions for an operator token in a chat query. The operator's text decides what
 * follows it: TOP or the localized rank operator gets follow-up number tokens, the localized is or
 * in operators get frequent dimension enum values of the sentence's model, and any other operator
 * gets none. In every case the token text is also looked up through the helper's index match, and
 * both lists are returned with the token.
 */
package com.solberix.plugin.conversation.recommand.word;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.recommand.WordRecommender;
import com.solberix.plugin.conversation.recommand.statistician.FineSubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.recommand.statistician.SubjectWordFrequencyStatistician;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.WordType;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * @description 比较符的推荐器
 */
@AutoBind
public class OperatorWordRecommender implements WordRecommender {


    /**
     * Obtained once per recommender instance from the static statistician accessor and only read
     * in the is or in branch.
     */
    private final SubjectWordFrequencyStatistician wordFrequencyStatistician = FineSubjectWordFrequencyStatistician.getStatistician();


    @Override
    public QueryOutputDTO recommend(ConversationSubjectSessionInfo sessionInfo, QueryToken token,QuerySentence sentence) {
        SubjectSchemaBean schemaBean = sessionInfo.getSchemaBean();
        List<QueryToken> tokens = new ArrayList<>();
        // Picks any model of the subject whose id equals the sentence's model id. It is computed
        // up front but only consulted in the is or in branch, where an empty result means no enum
        // values are suggested.
        Optional<SubjectModelSchemaBean> subjectModelSchemaBean = schemaBean.getModels().stream().filter(model -> StringUtils.equals(model.getModelId(), sentence.getModelId())).findAny();
        // 如果是TOP词，那么推荐TOP 3+,10+
        if (StringUtils.equals(token.getText(), "TOP")) {
            // For TOP the two follow-ups are the plain numbers 3 and 10, both typed as NUMBER
            // tokens.
            tokens.add(QueryToken.createBasic("3", WordType.NUMBER));
            tokens.add(QueryToken.createBasic("10", WordType.NUMBER));
        }
        // 排序时触发的运算符
        else if (StringUtils.equals(token.getText(), ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Rank"))) {
            // The rank operator text and its two suggested labels are resolved through the
            // international provider on each call, so both the compared text and the suggestions
            // follow the current locale.
            tokens.add(QueryToken.createBasic(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Top_N_3"), WordType.NUMBER));
            tokens.add(QueryToken.createBasic(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Top_N_10"), WordType.NUMBER));
        }
        // Is、in 后续推荐维度枚举值
        else if (StringUtils.equals(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Is"), token.getText()) || StringUtils.equals(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_In"), token.getText())) {
            // Word frequencies are fetched per subject id, not per model, and then narrowed to
            // DIMENSION_ENUM entries before this model's enums are chosen.
            List<SubjectWordFrequencyBean> subjectWordFrequencyList = wordFrequencyStatistician.getSubjectWordFrequencyList(schemaBean.getSubjectId());
            if (subjectModelSchemaBean.isPresent()) {
                SubjectModelSchemaBean modelSchemaBean =  subjectModelSchemaBean.get();
                List<SubjectWordFrequencyBean> subjectWordFrequencyBeans = WordRecommenderHelper.getWordTypeFrequentBean(subjectWordFrequencyList, WordType.DIMENSION_ENUM);
            // The helper appends straight into tokens; 6 is passed as its last argument, whereas
            // the time-unit recommender calls the overload without one.
            WordRecommenderHelper.recommendDimensionEnums(modelSchemaBean, tokens, subjectWordFrequencyBeans, 6);
            }
        }
        // Runs for every operator, including one that matched no branch, in which case tokens is
        // still empty.
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(sessionInfo, token.getText(), 2);
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, tokens);
    }

    @Override
    public WordType getType() {
        return WordType.OPERATOR;
    }
}

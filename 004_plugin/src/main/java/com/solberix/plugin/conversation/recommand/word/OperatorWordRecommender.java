/*
 * Builds follow-up suggestions for an operator token by matching its exact text against a few
 * fixed cases. 'TOP' and '排名' each yield two fixed NUMBER tokens, while '是' or '包含' ask the helper
 * for dimension enum suggestions from the sentence's model, ranked by subject-wide word
 * frequencies. Every call also attaches the helper's index matches for the token's text, and the
 * fixed or enum suggestions go in the third output list.
 */
package com.solberix.plugin.conversation.recommand.word;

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
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
import com.solberix.plugin.conversation.type.WordType;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

@AutoBind
public class OperatorWordRecommender implements WordRecommender {

    /**
     * Obtained once per instance from the statistician's static accessor and read only by the
     * '是'/'包含' branch.
     */
    private final SubjectWordFrequencyStatistician wordFrequencyStatistician =
            FineSubjectWordFrequencyStatistician.getStatistician();

    @Override
    public QueryOutputDTO recommend(ConversationSubjectSession subjectSession, QueryToken token, QuerySentence sentence) {
        SubjectSchemaBean schemaBean = subjectSession.getSchemaBean();
        List<QueryToken> tokens = new ArrayList<>();
        // Looks for the schema model whose id equals the sentence's model id; findAny gives no
        // ordering guarantee if several models share that id.
        Optional<SubjectModelSchemaBean> subjectModelSchemaBean = schemaBean.getModels()
                .stream()
                .filter(model -> StringUtils.equals(model.getModelId(), sentence.getModelId()))
                .findAny();
        // The fixed suggestions differ per keyword: 'TOP' gets the bare counts '3' and '10', while
        // '排名' gets the prefixed forms '前3' and '前10'.
        if (StringUtils.equals(token.getText(), "TOP")) {
            tokens.add(QueryToken.createBasic("3", WordType.NUMBER));
            tokens.add(QueryToken.createBasic("10", WordType.NUMBER));
        } else if (StringUtils.equals(token.getText(), "排名")) {
            tokens.add(QueryToken.createBasic("前3", WordType.NUMBER));
            tokens.add(QueryToken.createBasic("前10", WordType.NUMBER));
        } else if (StringUtils.equals("是", token.getText()) || StringUtils.equals("包含", token.getText())) {
            List<SubjectWordFrequencyBean> subjectWordFrequencyList = wordFrequencyStatistician.getSubjectWordFrequencyList(schemaBean.getSubjectId());
            // When the sentence's model id matches no schema model, the frequency list fetched
            // above goes unused and the third output list stays empty.
            if (subjectModelSchemaBean.isPresent()) {
                SubjectModelSchemaBean modelSchemaBean = subjectModelSchemaBean.get();
                List<SubjectWordFrequencyBean> subjectWordFrequencyBeans =
                        WordRecommenderHelper.getWordTypeFrequentBean(subjectWordFrequencyList, WordType.DIMENSION_ENUM);
                // The helper receives the argument 6, the frequency beans filtered to
                // DIMENSION_ENUM, and tokens, the list that becomes the third output.
                WordRecommenderHelper.recommendDimensionEnums(modelSchemaBean, tokens, subjectWordFrequencyBeans, 6);
            }
        }
        List<QueryToken> wordIndexMatchTokens = WordRecommenderHelper.getFrequencyOrderedIndexMatchResults(
                subjectSession, token.getText(), 2);
        return new QueryOutputDTO(Collections.singletonList(token), wordIndexMatchTokens, tokens);
    }

    @Override
    public WordType getType() {
        return WordType.OPERATOR;
    }

}

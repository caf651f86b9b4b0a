/*
 * Builds and applies disambiguation choices for a parsed query sentence. extractDisambiguationList
 * turns each token that has similar candidates into DisambiguationBean options: one for the token
 * and one for each candidate. It removes duplicate date-type options that share a table and field.
 * buildDisambiguationBean fills each option, and getTransferName takes its display name from the
 * subject schema. replaceDisambiguation then takes the chosen beans and rewrites matching tokens
 * on a cloned sentence, so they point at the chosen table field and no longer offer alternatives.
 */
package com.solberix.plugin.ai.base.utils;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.type.WordType;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QuerySentenceUtil {
    /**
     * Every bean is tested against every token; when several beans match one token, the last one
     * in the list sets its table and field.
     */
    public static QuerySentence replaceDisambiguation(QuerySentence sentence, List<DisambiguationBean> disambiguationList) {
        QuerySentence cloneSentence = sentence.clone();
        List<QueryToken> tokens = new ArrayList<>();
        for (QueryToken token : sentence.getTokens()) {
            QueryToken cloneToken = token.clone();
            for (DisambiguationBean disambiguationBean : disambiguationList) {
                // A token matches on exact text; any DATE_RANGE token also matches a bean whose
                // word is the fixed date-field literal, so one such bean rebinds every date-range
                // token.
                if (StringUtils.equals(disambiguationBean.getWord(), cloneToken.getText()) ||
                        (cloneToken.getType() == WordType.DATE_RANGE && StringUtils.equals(disambiguationBean.getWord(), "日期字段"))) {
                    cloneToken.setTableField(disambiguationBean.getFieldName());
                    cloneToken.setTableId(disambiguationBean.getTableId());
                    // Clearing both candidate lists and editability marks the token as resolved,
                    // with no alternatives left to offer.
                    cloneToken.setSimilarList(Collections.emptyList());
                    cloneToken.setFuzzMatchList(Collections.emptyList());
                    cloneToken.setEditable(false);
                }
            }
            tokens.add(cloneToken);
        }
        // The rebuilt tokens are set on the result of sentence.clone() rather than written into
        // the input sentence.
        cloneSentence.setTokens(tokens);

        return cloneSentence;
    }

    public static List<DisambiguationBean> extractDisambiguationList(QuerySentence sentence, SubjectSchemaBean subjectSchemaBean, Locale locale, List<DisambiguationBean> sessionDisambiguationBeanList) {
        // This localized label is the shared word for every date-type option, so those options
        // group under one question.
        String ambiguatedDateField = ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, "Fine-Plugin-ChatBI_Ambiguate_Date_Field");
        List<DisambiguationBean> disambiguationBeans = new ArrayList<>();
        for (QueryToken token : sentence.getTokens()) {
            List<QueryToken> similarList = token.getSimilarList();
            if (CollectionUtils.isNotEmpty(similarList)) {
                boolean isDateDimension = token.getType() == WordType.DATE_RANGE || token.getType() == WordType.TIMEUNIT;
                // Once the session already holds a date-field choice, date tokens add no new
                // options.
                if (isDateDimension && sessionDisambiguationBeanList.stream().anyMatch(d -> StringUtils.equals(d.getWord(), ambiguatedDateField))) {
                    continue;
                }
                // Non-date tokens are keyed by their own text, though buildDisambiguationBean
                // replaces the word for enum tokens.
                String ambiguatedText = isDateDimension ? ambiguatedDateField : token.getText();

                String modelId = sentence.getModelId();
                String subjectId = sentence.getSubjectId();
                // The token itself is added first, so it wins the date-type duplicate check
                // against its candidates on the same field.
                addDisambiguateIfNeed(disambiguationBeans,buildDisambiguationBean(ambiguatedText, subjectId, modelId, token, subjectSchemaBean));
                for (QueryToken similarToken : similarList) {
                    DisambiguationBean disambiguationBean = buildDisambiguationBean(ambiguatedText, subjectId, modelId, similarToken, subjectSchemaBean);
                    addDisambiguateIfNeed(disambiguationBeans, disambiguationBean);
                }
            }
        }

        return disambiguationBeans;
    }

    private static void addDisambiguateIfNeed(List<DisambiguationBean> disambiguationBeans, DisambiguationBean disambiguationBean) {
        // Exact duplicates are found through DisambiguationBean equals.
        if (disambiguationBeans.contains(disambiguationBean)) {
            return;
        }
        // For date types, a later option with the same table id and field name is dropped even if
        // its word differs; other types are added whenever no equal bean is present.
        if (disambiguationBean.getWordType() == WordType.DATE_RANGE || disambiguationBean.getWordType() == WordType.TIMEUNIT) {
            // 日期维度按照表 id + 字段去重就行
            if (disambiguationBeans.stream()
                    .noneMatch(d -> StringUtils.equals(d.getFieldName(), disambiguationBean.getFieldName()) && StringUtils.equals(d.getTableId(), disambiguationBean.getTableId()))) {
                disambiguationBeans.add(disambiguationBean);
            }
        } else {
            disambiguationBeans.add(disambiguationBean);
        }
    }

    /**
     * Copies the candidate's table, field and type; the word is ambiguatedText unless the
     * candidate is a DIMENSION_ENUM, in which case its enum value replaces the word.
     */
    @NotNull
    private static DisambiguationBean buildDisambiguationBean(String ambiguatedText, String subjectId, String modelId, QueryToken similarToken, SubjectSchemaBean subjectSchemaBean) {
        String transferName = getTransferName(similarToken, subjectSchemaBean);
        DisambiguationBean disambiguationBean = new DisambiguationBean();
        disambiguationBean.setWord(ambiguatedText);
        disambiguationBean.setFieldName(similarToken.getTableField());
        disambiguationBean.setTransferName(transferName);
        disambiguationBean.setTableId(similarToken.getTableId());
        disambiguationBean.setWordType(similarToken.getType());
        disambiguationBean.setSubjectId(subjectId);
        disambiguationBean.setModelId(modelId);
        if (WordType.DIMENSION_ENUM == similarToken.getType()) {
            disambiguationBean.setWord(similarToken.getDimensionEnum());
        }
        return disambiguationBean;
    }

    /**
     * Returns the schema's transfer name for the token's table and field, or the raw field name
     * when there is no schema, the field is not found, or its transfer name is null.
     */
    @Nullable
    private static String getTransferName(QueryToken token, SubjectSchemaBean subjectSchemaBean) {
        String transferName = null;
        if (subjectSchemaBean != null) {
            transferName = subjectSchemaBean.findFieldDataBeanByTableIdAndFieldName(token.getTableId(), token.getTableField())
                    .map(f -> f.getFieldData().getField().getTransferName())
                    .orElse(null);
        }
        return transferName == null ? token.getTableField() : transferName;
    }
}

/*
 * Builds candidate query tokens for a conversational query editor from a subject schema,
 * per-subject word frequency counts and a subject word index. Recommenders of the form recommendX
 * append to a caller-supplied list: they first add tokens built from frequent words, then pad with
 * built-in defaults or field data when the list is still short.
 * getFrequencyOrderedIndexMatchResults turns index matches into metric, dimension, date and
 * dimension-enum tokens and ranks them by frequency through sortRecommendTokensWithFrequency. The
 * nested classes map localized labels to token factories that the time-unit and date-range padding
 * reads.
 */
package com.solberix.plugin.conversation.recommand.word;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordFieldInfoBean;
import com.solberix.plugin.conversation.bean.session.word.index.WordMatchResultBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.recommand.RecommendUtils;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.WordType;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 词推荐辅助类
 *
 *
 */
public class WordRecommenderHelper {
    /**
     * A non-editable token yields only the model of its own table, or an empty list. Otherwise
     * tokens are gathered from the sentence start up to and including the given token, matched by
     * equals, and their similar tokens are added. If the token is not in the sentence, every
     * sentence token is gathered and the token itself is not. Each gathered token is mapped to its
     * table's model; tokens with no model are dropped and repeated models are kept once, in
     * first-seen order.
     */
    public static List<SubjectModelSchemaBean> getModelIdsInSentence(SubjectSchemaBean subjectSchemaBean, QueryToken token, QuerySentence sentence) {
        if (!token.getEditable()) {
            Optional<SubjectModelSchemaBean> modelByTableId = subjectSchemaBean.findModelByTableId(token.getTableId());
            return modelByTableId.map(Collections::singletonList).orElse(Collections.emptyList());
        }
        List<QueryToken> beforeTokens = new ArrayList<>();
        List<QueryToken> allTokens = sentence.getTokens();
        for (QueryToken tokenDTO : allTokens) {
            if (Objects.equals(tokenDTO, token)) {
                beforeTokens.add(token);
                break;
            }
            beforeTokens.add(tokenDTO);
        }
        if (token.getEditable()) {
            List<QueryToken> similarList = beforeTokens.stream()
                    .flatMap(t -> t.getSimilarList().stream()).collect(Collectors.toList());
            beforeTokens.addAll(similarList);
        }
        return beforeTokens.stream().map(tokenDTO -> subjectSchemaBean.findModelByTableId(tokenDTO.getTableId())
                .orElse(null)).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /**
     * 从当前业务包的表中选择符合当前词性的字段作为推荐词.
     */
    public static List<TableFieldDataBean> getFrequentWords(SubjectModelSchemaBean subjectModelSchemaBean,
                                                      List<SubjectWordFrequencyBean> subjectWordFrequencyList, int size, WordType wordType, FieldType fieldType) {
        // getModelWords narrows the frequency list using the model, and the result is ranked for
        // the word type before getTypeFields receives size and fieldType to make the final choice.
        List<SubjectWordFrequencyBean> wordFrequencyBeansInModel =
                RecommendUtils.getModelWords(subjectModelSchemaBean, subjectWordFrequencyList);
        List<TableFieldDataBean> metricWords =
                RecommendUtils.getSortedFrequentFields(subjectModelSchemaBean, wordFrequencyBeansInModel, wordType);
        return RecommendUtils.getTypeFields(subjectModelSchemaBean, metricWords, size, fieldType);
    }

    /**
     * 从当前业务包的表中选择符合当前词性的字段作为推荐词.
     * 排除当前字段词
     */
    public static List<TableFieldDataBean> getFrequentWords(SubjectModelSchemaBean subjectModelSchemaBean,
                                                      List<SubjectWordFrequencyBean> subjectWordFrequencyList,
                                                      int size, WordType wordType, FieldType fieldType, QueryToken currentToken) {
        List<SubjectWordFrequencyBean> wordFrequencyBeansInModel =
                RecommendUtils.getModelWords(subjectModelSchemaBean, subjectWordFrequencyList);
        List<TableFieldDataBean> mostFrequentWords =
                RecommendUtils.getSortedFrequentFields(subjectModelSchemaBean, wordFrequencyBeansInModel, wordType);
        // The current token's field is removed before getTypeFields runs, so getTypeFields only
        // sees the remaining fields.
        mostFrequentWords = mostFrequentWords.stream().filter(w -> !isSameField(w, currentToken))
                .collect(Collectors.toList());
        return RecommendUtils.getTypeFields(subjectModelSchemaBean, mostFrequentWords, size, fieldType);
    }

    /**
     * Two fields are the same when both the table id and the field name match the token's table id
     * and table field.
     */
    private static boolean isSameField(TableFieldDataBean fieldDataBean, QueryToken queryToken) {
        return StringUtils.equals(fieldDataBean.getTableId(), queryToken.getTableId())
                && StringUtils.equals(fieldDataBean.getFieldData().getField().getName(), queryToken.getTableField());
    }

    /**
     * Uses a default size of 2.
     */
    @NotNull
    public static List<SubjectWordFrequencyBean> getWordTypeFrequentBean(List<SubjectWordFrequencyBean> subjectWordFrequencyList, WordType wordType) {
        return getWordTypeFrequentBean(subjectWordFrequencyList, wordType, 2);
    }

    @NotNull
    public static List<SubjectWordFrequencyBean> getWordTypeFrequentBean(List<SubjectWordFrequencyBean> subjectWordFrequencyList, WordType wordType, int size) {
        // Keeps beans of the given type and sorts them by count, highest first. The stream sort is
        // stable, so ties keep input order. Example: counts 5, 9, 3 with size 2 give 9, 5. A
        // negative size makes limit throw.
        return subjectWordFrequencyList.stream().filter(t -> t.getType()
                        .equals(wordType))
                .sorted(Comparator.comparingInt(SubjectWordFrequencyBean::getCount).reversed()).limit(size)
                .collect(Collectors.toList());
    }

    /**
     * Frequent words become swift-compute tokens. The size check runs on the whole list, including
     * any entries it held before, and when it fails both defaults are added. For example, one
     * frequent word ends with three tokens.
     */
    public static void recommendSwiftComputers(List<QueryToken> swiftComputerTokens, List<SubjectWordFrequencyBean> swiftComputers) {
        swiftComputerTokens.addAll(swiftComputers.stream().map(s -> QueryToken.SwiftCompute.createSwiftCompute(s.getWord()))
                .collect(Collectors.toList()));
        if (swiftComputerTokens.size() < 2) {
            swiftComputerTokens.add(QueryToken.SwiftCompute.createProportion());
            swiftComputerTokens.add(QueryToken.SwiftCompute.createMOM());
        }
    }

    /**
     * Unlike recommendSwiftComputers, the check here counts the frequent operator words passed in,
     * not the output list. When fewer than two words are given, both the max and TOP tokens are
     * appended, whatever the list already holds.
     */
    public static void recommendOperators(List<QueryToken> operatorTokens, List<SubjectWordFrequencyBean> operators) {
        operatorTokens.addAll(operators.stream().map(o -> QueryToken.Operator.createOperator(o.getWord()))
                .collect(Collectors.toList()));
        if (operators.size() < 2) {
            operatorTokens.add(QueryToken.Operator.createMax());
            operatorTokens.add(QueryToken.Operator.createTOP());
        }
    }

    /**
     * Uses a default target size of 2.
     */
    public static void recommendTimeUnits(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> timeunitWords, List<SubjectWordFrequencyBean> timeUnitFrequentWords) {
        recommendTimeUnits(modelSchemaBean, timeunitWords, timeUnitFrequentWords, 2);
    }
    /**
     * Only frequent words with both a table id and a field name become tokens. When the list,
     * counting any earlier entries, is still below size, it is padded with time units built on the
     * first Date field of the model. Labels already present as token text are skipped. If the
     * model has no Date field, nothing is padded.
     */
    public static void recommendTimeUnits(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> timeunitWords, List<SubjectWordFrequencyBean> timeUnitFrequentWords, int size) {
        timeunitWords.addAll(timeUnitFrequentWords.stream().filter(w -> (w.getTableId() != null && w.getFieldName() != null))
                .map(w -> QueryToken.TimeUnit.createTimeUnit(w.getTableId(), w.getFieldName(), w.getWord()))
                .collect(Collectors.toList()));
        if (timeunitWords.size() < size) {
            List<TableFieldDataBean> fields = modelSchemaBean.findFields(FieldType.Date);
            if (!fields.isEmpty()) {
                TableFieldDataBean tableFieldDataBean = fields.get(0);
                // copy so that removing frequent words does not alter the shared map
                Set<String> timeUnits = new HashSet<>(TimeUnitRecommendFunctions.FUNCTIONS.keySet());
                Set<String> frequentWords = timeunitWords.stream().map(QueryToken::getText).collect(Collectors.toSet());
                timeUnits.removeAll(frequentWords);
                // Padding stops once the list reaches size or the remaining labels run out.
                // HashSet iteration order is unspecified, so which units get chosen is not fixed.
                // Example: size 2 and one frequent unit leaves four other labels, and one of them
                // is added.
                int i = 0;
                for (String timeUnit : timeUnits) {
                    i++;
                    Function<TableFieldDataBean, QueryToken> tokenDTOFunction =
                            TimeUnitRecommendFunctions.FUNCTIONS.get(timeUnit);
                    timeunitWords.add(tokenDTOFunction.apply(tableFieldDataBean));
                    if (i >= timeUnits.size() || timeunitWords.size() >= size) {
                        break;
                    }
                }
            }
        }
    }

    public static void recommendDateRanges(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> dateRanges, List<SubjectWordFrequencyBean> dateRangeFrequentWords) {
        recommendDateRanges(modelSchemaBean, dateRanges, dateRangeFrequentWords, 2);
    }

    /**
     * Works like recommendTimeUnits, but uses date-range tokens and DateRangeRecommendFunctions.
     * Padding uses the first Date field of the model and skips any label whose text is already in
     * the list.
     */
    public static void recommendDateRanges(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> dateRanges, List<SubjectWordFrequencyBean> dateRangeFrequentWords, int size) {
        dateRanges.addAll(dateRangeFrequentWords.stream()
                .filter(w -> (w.getTableId() != null && w.getFieldName() != null))
                .map(w -> QueryToken.DateRange.createDateRange(w.getTableId(), w.getFieldName(), w.getWord()))
                .collect(Collectors.toList()));
        if (dateRanges.size() < size) {
            List<TableFieldDataBean> fields = modelSchemaBean.findFields(FieldType.Date);
            if (!fields.isEmpty()) {
                TableFieldDataBean tableFieldDataBean = fields.get(0);
                // copy so that removing frequent words does not alter the shared map
                Set<String> dateRangeFunctions = new HashSet<>(DateRangeRecommendFunctions.FUNCTIONS.keySet());
                Set<String> dateRangeWords = dateRanges.stream().map(QueryToken::getText).collect(Collectors.toSet());
                dateRangeFunctions.removeAll(dateRangeWords);
                // The loop ends when the list reaches size or every unused label has been added.
                int i = 0;
                for (String dateRangeFunction : dateRangeFunctions) {
                    i++;
                    Function<TableFieldDataBean, QueryToken> tokenDTOFunction =
                            DateRangeRecommendFunctions.FUNCTIONS.get(dateRangeFunction);
                    dateRanges.add(tokenDTOFunction.apply(tableFieldDataBean));
                    if (i >= dateRangeFunctions.size() || dateRanges.size() >= size) {
                        break;
                    }
                }
            }
        }
    }


    /**
     * Uses a default target size of 2.
     */
    public static void recommendDimensionEnums(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> dimensionEnumWords, List<SubjectWordFrequencyBean> dimensionEnumWordFrequentWords) {
        recommendDimensionEnums(modelSchemaBean, dimensionEnumWords, dimensionEnumWordFrequentWords, 2);
    }

    /**
     * Frequent enum words with both a table id and a field name become dimension-enum tokens. If
     * the list is still short, padding takes values from the first field across all model tables
     * whose data list holds at least size values.
     */
    public static void recommendDimensionEnums(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> dimensionEnumWords, List<SubjectWordFrequencyBean> dimensionEnumWordFrequentWords, int size) {
        dimensionEnumWords.addAll(dimensionEnumWordFrequentWords.stream().filter(w -> (w.getTableId() != null && w.getFieldName() != null))
                .map(wf -> QueryToken.createDimensionEnum(wf.getTableId(), wf.getFieldName(), wf.getWord()))
                .collect(Collectors.toList()));
        if (dimensionEnumWords.size() < size) {
            // frequentSize counts every frequent word passed in, including those dropped by the
            // null filter above. Padding begins at that index in the field's data, so the values
            // at lower indexes are skipped.
            int frequentSize = dimensionEnumWordFrequentWords.size();
            List<TableFieldDataBean> tableFieldDataBeans = modelSchemaBean.getTables().stream()
                    .flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream())
                    .filter(f -> f.getFieldData().getData() != null).collect(Collectors.toList());
            if (!tableFieldDataBeans.isEmpty()) {
                Optional<TableFieldDataBean> tableFieldDataBeanOptional = findTableFieldDataBean(tableFieldDataBeans, size);
                if (!tableFieldDataBeanOptional.isPresent()) {
                    return;
                }
                TableFieldDataBean tableFieldDataBean = tableFieldDataBeanOptional.get();
                // findTableFieldDataBean guarantees at least size values, so every index below
                // size is in range. Example: size 2 and one frequent word adds only data[1]; with
                // no frequent words it adds data[0] and data[1]. Null values are skipped, so the
                // list can end up shorter than size.
                for (; frequentSize < size; frequentSize++) {
                    Object dimensionEnumValue = tableFieldDataBean.getFieldData().getData().get(frequentSize);
                    if (dimensionEnumValue != null) {
                        dimensionEnumWords.add(QueryToken.createDimensionEnum(tableFieldDataBean.getTableId(),
                                tableFieldDataBean.getFieldData().getField().getName(), dimensionEnumValue.toString()));
                    }
                }
            }
        }
    }

    /**
     * 从 SubjectWordIndex 中获得索引匹配的 query token 列表，按照索引词出现的频次降序排列，取词频最高的N个词
     * 度量 > 维度 > 日期，对应着自上而下的优先级
     */
    public static List<QueryToken> getFrequencyOrderedIndexMatchResults(ConversationSubjectSessionInfo sessionInfo,
                                                                        String token, int limitSize) {
        // Returns an empty list when the index has no match for the text.
        List<WordMatchResultBean> wordMatchResultBeans = sessionInfo.searchInSubjectWordIndex(token);
        if (wordMatchResultBeans.isEmpty()) {
            return Collections.emptyList();
        }

        // Non-alias field infos from every match are kept as they are, so repeated entries can
        // remain until the token distinct step later on.
        List<WordFieldInfoBean> filteredWordFieldInfoBeans = wordMatchResultBeans.stream()
                .flatMap(wordMatchResultBean -> wordMatchResultBean.getWordFieldInfoBeans().stream())
                .filter(f -> !f.isAlias()).collect(Collectors.toList());

        // An alias is kept only when no non-alias entry has the same field name, table id and word
        // type. Collecting into a Set drops aliases that are equal to each other.
        Set<WordFieldInfoBean> allAliasFieldInfoBeans = wordMatchResultBeans.stream()
                .flatMap(wordMatchResultBean -> wordMatchResultBean.getWordFieldInfoBeans().stream())
                .filter(WordFieldInfoBean::isAlias)
                .filter(f -> notInExistedWordFieldInfoBeans(filteredWordFieldInfoBeans, f))
                .collect(Collectors.toSet());
        filteredWordFieldInfoBeans.addAll(allAliasFieldInfoBeans);

        List<QueryToken> metricRecommendTokens = new ArrayList<>();
        List<QueryToken> dimensionRecommendTokens = new ArrayList<>();
        List<QueryToken> dateRecommendTokens = new ArrayList<>();
        List<QueryToken>  dimensionEnumRecommendTokens = new ArrayList<>();

        // Tokens are split by word type, and any word type other than these four is dropped.
        for (WordFieldInfoBean wordFieldInfoBean : filteredWordFieldInfoBeans) {

            WordType wordType = wordFieldInfoBean.getWordType();
            switch (wordType) {
                case METRIC:
                    metricRecommendTokens.add(QueryToken.createMetric(wordFieldInfoBean.getTableId(), wordFieldInfoBean.getFieldName(),
                            wordFieldInfoBean.getWord()));
                    break;
                case DIMENSION:
                    dimensionRecommendTokens.add(QueryToken.createDimension(wordFieldInfoBean.getTableId(), wordFieldInfoBean.getFieldName(),
                            wordFieldInfoBean.getWord()));
                    break;
                case DATE_DIMENSION:
                    dateRecommendTokens.add(QueryToken.createDateDimension(wordFieldInfoBean.getTableId(), wordFieldInfoBean.getFieldName(),
                            wordFieldInfoBean.getWord()));
                    break;
                case DIMENSION_ENUM:
                    dimensionEnumRecommendTokens.add(QueryToken.createDimensionEnum(wordFieldInfoBean.getTableId(),
                            wordFieldInfoBean.getFieldName(), wordFieldInfoBean.getWord()));
                    break;
                default:
                    break;
            }
        }

        // The groups are joined in metric, dimension, date, enum order. The frequency sort that
        // follows is stable, so tokens with equal counts keep this order, which is how the type
        // priority is applied.
        List<QueryToken> recommendTokens = new ArrayList<>();
        recommendTokens.addAll(metricRecommendTokens);
        recommendTokens.addAll(dimensionRecommendTokens);
        recommendTokens.addAll(dateRecommendTokens);
        recommendTokens.addAll(dimensionEnumRecommendTokens);

        // An empty result is returned as is, without the limit being applied.
        if (!recommendTokens.isEmpty()) {
            recommendTokens = sortRecommendTokensWithFrequency(recommendTokens, sessionInfo, limitSize);
        }
        return recommendTokens;
    }

    /**
     * Returns true when no entry in the list matches the target on field name, table id and word
     * type.
     */
    private static boolean notInExistedWordFieldInfoBeans(List<WordFieldInfoBean> wordFieldInfoBeans,
                                                          WordFieldInfoBean target) {
        return wordFieldInfoBeans.stream().noneMatch(wordFieldInfoBean -> wordFieldInfoBean.getFieldName().equals(target.getFieldName())
                && wordFieldInfoBean.getTableId().equals(target.getTableId())
                && wordFieldInfoBean.getWordType().equals(target.getWordType()));
    }

    public static List<QueryToken> sortRecommendTokensWithFrequency(List<QueryToken> tokens,
                                                                    ConversationSubjectSessionInfo sessionInfo, int limitSize) {
        // Duplicates are removed by QueryToken equality before sorting, and the first occurrence
        // keeps its place for the stable sort. The comparator subtracts the first token's count
        // from the second's, which puts higher counts first. Example: with counts 3 and 7, the
        // comparator gives 7 - 3 = 4 > 0, so the token with 7 comes first. The list is then cut to
        // limitSize.
        tokens = tokens.stream().distinct().collect(Collectors.toList());
        tokens.sort((query1, query2) -> getSubjectWordFrequency(query2, sessionInfo) - getSubjectWordFrequency(query1, sessionInfo));
        return tokens.stream().limit(limitSize).collect(Collectors.toList());
    }

    /**
     * Looks up the recorded frequency by table id, table field, text and token type. A token with
     * no record counts as 0.
     */
    private static int getSubjectWordFrequency(QueryToken queryToken, ConversationSubjectSessionInfo sessionInfo) {
        Optional<SubjectWordFrequencyBean> subjectWordFrequencyBean = sessionInfo.wordFrequencyStatistician()
                .getSubjectWordFrequency(queryToken.getTableId(), queryToken.getTableField(), queryToken.getText(),
                        queryToken.getType());
        return subjectWordFrequencyBean.map(SubjectWordFrequencyBean::getCount).orElse(0);
    }

    /**
     * Returns the first field, in list order, whose data list is non-null, non-empty and holds at
     * least wordSize values. Because of the non-empty check, a wordSize of 0 still needs one
     * value.
     */
    private static Optional<TableFieldDataBean> findTableFieldDataBean(List<TableFieldDataBean> tableFieldDataBeans, int wordSize) {
        for (TableFieldDataBean tableFieldDataBean : tableFieldDataBeans) {
            List<Object> dataList = tableFieldDataBean.getFieldData().getData();
            if (!ListUtils.emptyIfNull(dataList).isEmpty() && dataList.size() >= wordSize) {
                return Optional.of(tableFieldDataBean);
            }
        }
        return Optional.empty();
    }

    /**
     * Maps five localized time-unit labels (every year, quarter, month, week, day) to factories
     * that build a time-unit token on a field's table id and name. The labels are resolved once,
     * when the class is initialized. The map is public and mutable, which is why callers copy its
     * key set before removing entries. Its HashMap iteration order is unspecified.
     */
    public static class TimeUnitRecommendFunctions {
        public final static Map<String, Function<TableFieldDataBean, QueryToken>> FUNCTIONS =
                new HashMap<>();

        static {
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Year"),
                    tableFieldDataBean -> QueryToken.TimeUnit.createYear(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Quarter"),
                    tableFieldDataBean -> QueryToken.TimeUnit.createSeason(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Month"),
                    tableFieldDataBean -> QueryToken.TimeUnit.createMonth(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Week"),
                    tableFieldDataBean -> QueryToken.TimeUnit.createWeek(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Day"),
                    tableFieldDataBean -> QueryToken.TimeUnit.createDay(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
        }
    }

    /**
     * Maps six localized date-range labels (previous 30 days, this month, this week, last week,
     * last year, this year) to factories that build a date-range token on a field's table id and
     * name. The labels are resolved once, when the class is initialized. recommendDateRanges
     * matches frequent words against these keys by token text.
     */
    public static class DateRangeRecommendFunctions {
        public final static Map<String, Function<TableFieldDataBean, QueryToken>> FUNCTIONS =
                new HashMap<>();

        static {
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Previous_30_Days"),
                    tableFieldDataBean -> QueryToken.DateRange.create30DaysBefore(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Month"),
                    tableFieldDataBean -> QueryToken.DateRange.createThisMonth(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Week"),
                    tableFieldDataBean -> QueryToken.DateRange.createThisWeek(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Last_Week"),
                    tableFieldDataBean -> QueryToken.DateRange.createLastWeek(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Last_Year"),
                    tableFieldDataBean -> QueryToken.DateRange.createLastYear(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Year"),
                    tableFieldDataBean -> QueryToken.DateRange.createThisYear(tableFieldDataBean.getTableId(),
                    tableFieldDataBean.getFieldData().getField().getName()));
        }
    }
}

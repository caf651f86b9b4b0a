/*
 * Builds recommended query words for a conversational query over a subject schema, ranking them by
 * the session's recorded word frequencies. Frequency entries are filtered by word type and sorted
 * by count before being turned into tokens. The recommend methods append to a list the caller owns
 * and top it up with fallbacks when too few entries exist: fixed swift-compute or operator tokens,
 * time-unit or date-range tokens bound to the model's first date field, or values read from a
 * field's sample data. Index search hits are split by word type, merged with alias hits that add a
 * new field, and reordered by each token's recorded count.
 */
package com.solberix.plugin.conversation.recommand.word;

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
import com.solberix.plugin.conversation.session.ConversationSubjectSession;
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

public class WordRecommenderHelper {

    /**
     * A token that is not editable yields only the model owning its own table id, or an empty list
     * if no model matches. Otherwise it yields the models of every token up to and including this
     * one, plus their similar tokens. Duplicates are removed and first-seen order is kept.
     */
    public static List<SubjectModelSchemaBean> getModelIdsInSentence(SubjectSchemaBean subjectSchemaBean, QueryToken token, QuerySentence sentence) {
        if (!token.getEditable()) {
            Optional<SubjectModelSchemaBean> modelByTableId = subjectSchemaBean.findModelByTableId(token.getTableId());
            return modelByTableId.map(Collections::singletonList).orElse(Collections.emptyList());
        }
        // 获取当前词语之前的词语，包含当前词语
        List<QueryToken> beforeTokens = new ArrayList<>();
        List<QueryToken> allTokens = sentence.getTokens();
        // Tokens are matched with equals; if the token is not in the sentence, every token of the
        // sentence is collected.
        for (QueryToken tokenDTO : allTokens) {
            if (Objects.equals(tokenDTO, token)) {
                beforeTokens.add(token);
                break;
            } else {
                beforeTokens.add(tokenDTO);
            }
        }
        // Only editable tokens reach this point, so each collected token's similar list is always
        // appended before the table ids are mapped to models.
        if (token.getEditable()) {
            List<QueryToken> similarList = beforeTokens.stream().flatMap(t -> t.getSimilarList().stream()).collect(Collectors.toList());
            beforeTokens.addAll(similarList);
        }
        // Tokens whose table id has no model in the schema are dropped rather than failing the
        // whole lookup.
        return beforeTokens.stream().map(tokenDTO1 -> subjectSchemaBean.findModelByTableId(tokenDTO1.getTableId()).orElse(null))
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    public static List<TableFieldDataBean> getFrequentWords(SubjectModelSchemaBean subjectModelSchemaBean,
                                                            List<SubjectWordFrequencyBean> subjectWordFrequencyList,
                                                            int size,
                                                            WordType wordType,
                                                            FieldType fieldType) {
        // Three RecommendUtils steps run in order: narrow the frequency list to this model, turn
        // it into frequency-sorted fields of the given word type, then pick up to size fields of
        // the given field type.
        List<SubjectWordFrequencyBean> wordFrequencyBeansInModel = RecommendUtils.getModelWords(subjectModelSchemaBean, subjectWordFrequencyList);
        List<TableFieldDataBean> metricWords = RecommendUtils.getSortedFrequentFields(subjectModelSchemaBean, wordFrequencyBeansInModel, wordType);
        return RecommendUtils.getTypeFields(subjectModelSchemaBean, metricWords, size, fieldType);
    }

    /**
     * @param currentToken             不想要返回的词
     */
    public static List<TableFieldDataBean> getFrequentWords(SubjectModelSchemaBean subjectModelSchemaBean, List<SubjectWordFrequencyBean> subjectWordFrequencyList, int size, WordType wordType, FieldType fieldType, QueryToken currentToken) {
        List<SubjectWordFrequencyBean> wordFrequencyBeansInModel = RecommendUtils.getModelWords(subjectModelSchemaBean, subjectWordFrequencyList);
        List<TableFieldDataBean> mostFrequentWords = RecommendUtils.getSortedFrequentFields(subjectModelSchemaBean, wordFrequencyBeansInModel, wordType);
        // The excluded fields are removed before the size limit is applied, so excluding the
        // current field does not shrink the result below size when other candidates remain.
        mostFrequentWords = mostFrequentWords.stream().filter(w -> !isSameField(w, currentToken)).collect(Collectors.toList());
        return RecommendUtils.getTypeFields(subjectModelSchemaBean, mostFrequentWords, size, fieldType);
    }

    private static boolean isSameField(TableFieldDataBean fieldDataBean, QueryToken queryToken) {
        // Two fields are the same only when both the table id and the field name match the token's
        // table id and table field.
        return StringUtils.equals(fieldDataBean.getTableId(), queryToken.getTableId()) && StringUtils.equals(fieldDataBean.getFieldData().getField().getName(), queryToken.getTableField());
    }

    @NotNull
    public static List<SubjectWordFrequencyBean> getWordTypeFrequentBean(List<SubjectWordFrequencyBean> subjectWordFrequencyList, WordType wordType) {
        // The default keeps the two most frequent entries of the type.
        return getWordTypeFrequentBean(subjectWordFrequencyList, wordType, 2);
    }

    @NotNull
    public static List<SubjectWordFrequencyBean> getWordTypeFrequentBean(List<SubjectWordFrequencyBean> subjectWordFrequencyList, WordType wordType, int size) {
        // Entries are sorted by count from highest to lowest and cut to size. For example, counts
        // 3, 9 and 5 with size 2 give the entries with 9 and 5.
        return subjectWordFrequencyList.stream()
                .filter(t -> t.getType().equals(wordType))
                .sorted(Comparator.comparingInt(SubjectWordFrequencyBean::getCount).reversed())
                .limit(size).collect(Collectors.toList());
    }

    /**
     * 处理快速计算相关的词
     */
    public static void recommendSwiftComputers(List<QueryToken> swiftComputerTokens, List<SubjectWordFrequencyBean> swiftComputers) {
        // The fallback test runs on the whole list after appending, so tokens the caller already
        // placed there count too. With one frequent word the list reaches 1, and both defaults are
        // added, giving 3.
        swiftComputerTokens.addAll(swiftComputers.stream().map(s -> QueryToken.SwiftCompute.createSwiftCompute(s.getWord())).collect(Collectors.toList()));
        if (swiftComputerTokens.size() < 2) {
            swiftComputerTokens.add(QueryToken.SwiftCompute.createProportion());
            swiftComputerTokens.add(QueryToken.SwiftCompute.createMOM());
        }
    }

    /**
     * 处理排序相关的词
     */
    public static void recommendOperators(List<QueryToken> operatorTokens, List<SubjectWordFrequencyBean> operators) {
        operatorTokens.addAll(operators.stream().map(o -> QueryToken.Operator.createOperator(o.getWord())).collect(Collectors.toList()));
        // Unlike the swift-compute case, the test counts only the frequency entries passed in, not
        // tokens already in operatorTokens. With zero or one entry, both the max and TOP tokens
        // are appended.
        if (operators.size() < 2) {
            operatorTokens.add(QueryToken.Operator.createMax());
            operatorTokens.add(QueryToken.Operator.createTOP());
        }
    }

    public static void recommendTimeUnits(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> timeunitWords, List<SubjectWordFrequencyBean> timeUnitFrequentWords) {
        recommendTimeUnits(modelSchemaBean, timeunitWords, timeUnitFrequentWords, 2);
    }

    public static void recommendTimeUnits(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> timeunitWords, List<SubjectWordFrequencyBean> timeUnitFrequentWords, int size) {
        // Frequency entries missing a table id or field name are skipped, since a time-unit token
        // needs both.
        timeunitWords.addAll(timeUnitFrequentWords.stream().filter(w -> w.getTableId() != null && w.getFieldName() != null).map(w -> QueryToken.TimeUnit.createTimeUnit(w.getTableId(), w.getFieldName(), w.getWord())).collect(Collectors.toList()));
        //如果小于数量，添加时间单位
        if (timeunitWords.size() < size) {
            List<TableFieldDataBean> fields = modelSchemaBean.findFields(FieldType.Date);
            if (!fields.isEmpty()) {
                //默认取第一个日期类型的字段
                TableFieldDataBean tableFieldDataBean = fields.get(0);
                // The key set is copied so that removing used labels leaves the shared map
                // unchanged; iteration order over this HashSet is not fixed.
                Set<String> timeUnits = new HashSet<>(TimeUnitRecommendFunctions.FUNCTIONS.keySet());
                //去掉已经添加过的时间单位
                Set<String> frequentWords = timeunitWords.stream().map(QueryToken::getText).collect(Collectors.toSet());
                // Only labels equal to an existing token's text are removed, so a frequent unit
                // whose text matches a key is not added a second time.
                timeUnits.removeAll(frequentWords);
                int i = 0;
                for (String timeUnit : timeUnits) {
                    //尽量获取足够数量的时间单位
                    i++;
                    Function<TableFieldDataBean, QueryToken> tokenDTOFunction = TimeUnitRecommendFunctions.FUNCTIONS.get(timeUnit);
                    timeunitWords.add(tokenDTOFunction.apply(tableFieldDataBean));
                    // The loop stops once the list reaches size or the last unused label has been
                    // added. For example, with size 2 and one token already present, one label is
                    // added and the method returns.
                    if (i >= timeUnits.size() || timeunitWords.size() >= size) return;
                }
            }

        }
    }

    public static void recommendDateRanges(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> dateRanges, List<SubjectWordFrequencyBean> dateRangeFrequentWords) {
        recommendDateRanges(modelSchemaBean, dateRanges, dateRangeFrequentWords, 2);
    }

    public static void recommendDateRanges(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> dateRanges, List<SubjectWordFrequencyBean> dateRangeFrequentWords, int size) {
        //处理日期范围词推荐
        dateRanges.addAll(dateRangeFrequentWords.stream().filter(w -> w.getTableId() != null && w.getFieldName() != null).map(w -> QueryToken.DateRange.createDateRange(w.getTableId(), w.getFieldName(), w.getWord())).collect(Collectors.toList()));
        //如果日期范围小于size，添加常见日期范围
        if (dateRanges.size() < size) {
            List<TableFieldDataBean> fields = modelSchemaBean.findFields(FieldType.Date);
            if (!fields.isEmpty()) {
                //默认取第一个日期类型的字段
                TableFieldDataBean tableFieldDataBean = fields.get(0);
                Set<String> dateRangeFunctions = new HashSet<>(DateRangeRecommendFunctions.FUNCTIONS.keySet());
                //去掉已经添加过的日期范围
                Set<String> dateRangeWords = dateRanges.stream().map(QueryToken::getText).collect(Collectors.toSet());
                // Remaining keys are those whose label is not already the text of a token in the
                // list; their order follows the HashSet.
                dateRangeFunctions.removeAll(dateRangeWords);
                int i = 0;
                for (String dateRangeFunction : dateRangeFunctions) {
                    //尽量获取足够数量的日期范围
                    i++;
                    Function<TableFieldDataBean, QueryToken> tokenDTOFunction = DateRangeRecommendFunctions.FUNCTIONS.get(dateRangeFunction);
                    dateRanges.add(tokenDTOFunction.apply(tableFieldDataBean));
                    // Each pass adds one date-range token bound to the first date field until the
                    // list holds size tokens or the labels run out.
                    if (i >= dateRangeFunctions.size() || dateRanges.size() >= size) return;
                }
            }

        }
    }

    public static void recommendDimensionEnums(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> dimensionEnumWords, List<SubjectWordFrequencyBean> dimensionEnumWordFrequentWords) {
        recommendDimensionEnums(modelSchemaBean, dimensionEnumWords, dimensionEnumWordFrequentWords, 2);
    }

    public static void recommendDimensionEnums(SubjectModelSchemaBean modelSchemaBean, List<QueryToken> dimensionEnumWords, List<SubjectWordFrequencyBean> dimensionEnumWordFrequentWords, int size) {
        dimensionEnumWords.addAll(dimensionEnumWordFrequentWords.stream().filter(w -> w.getTableId() != null && w.getFieldName() != null).map(wf -> QueryToken.createDimensionEnum(wf.getTableId(), wf.getFieldName(), wf.getWord())).collect(Collectors.toList()));
        //数量不足时，用字段数据补充维度枚举词
        if (dimensionEnumWords.size() < size) {
            // The starting index counts every frequency entry, including those dropped above for a
            // missing table id or field name.
            int frequentSize = dimensionEnumWordFrequentWords.size();
            //获取可用的字段，字段是否可用判断为该字段是否有数据
            List<TableFieldDataBean> tableFieldDataBeans = modelSchemaBean.getTables().stream().flatMap(tableSchemaBean -> tableSchemaBean.getFields().stream()).filter(f -> f.getFieldData().getData() != null).collect(Collectors.toList());
            if (!tableFieldDataBeans.isEmpty()) {
                // Only a field with at least size sample values is accepted, so every index read
                // below falls within its data list.
                Optional<TableFieldDataBean> tableFieldDataBeanOptional = findTableFieldDataBean(tableFieldDataBeans, size);
                if (!tableFieldDataBeanOptional.isPresent()) {
                    return;
                }
                TableFieldDataBean tableFieldDataBean = tableFieldDataBeanOptional.get();
                // Values at indexes frequentSize to size minus one are read, and null values are
                // skipped. For example, with size 2 and one frequent entry, only data.get(1) is
                // added. With two or more entries, nothing is added.
                for (; frequentSize < size; frequentSize++) {
                    Object dimensionEnumValue = tableFieldDataBean.getFieldData().getData().get(frequentSize);
                    if (dimensionEnumValue != null) {
                        dimensionEnumWords.add(QueryToken.createDimensionEnum(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName(), dimensionEnumValue.toString()));

                    }
                }
            }
        }
    }

    /**
     * 获取按照词语频率统计的结果
     */
    public static List<QueryToken> getFrequencyOrderedIndexMatchResults(ConversationSubjectSession subjectSession, String token, int limitSize) {
        // With no index hits, an empty list is returned without consulting frequencies.
        List<WordMatchResultBean> wordMatchResultBeans = subjectSession.searchInSubjectWordIndex(token);
        if (wordMatchResultBeans.isEmpty()) {
            return Collections.emptyList();
        }
        // Non-alias matches are all kept, including repeats; the alias pass below compares against
        // this list.
        List<WordFieldInfoBean> filteredWordFieldInfoBeans = wordMatchResultBeans.stream()
                .flatMap(wordMatchResultBean -> wordMatchResultBean.getWordFieldInfoBeans().stream()).filter(f -> !f.isAlias()).collect(Collectors.toList());
        // An alias hit is kept only if no non-alias hit has the same field name, table id and word
        // type. Aliases go through a Set, so equal ones collapse and their order is not fixed.
        Set<WordFieldInfoBean> allAliasFieldInfoBeans = wordMatchResultBeans.stream()
                .flatMap(wordMatchResultBean -> wordMatchResultBean.getWordFieldInfoBeans().stream())
                .filter(WordFieldInfoBean::isAlias)
                .filter(f -> notInExistedWordFieldInfoBeans(filteredWordFieldInfoBeans, f))
                .collect(Collectors.toSet());
        filteredWordFieldInfoBeans.addAll(allAliasFieldInfoBeans);
        List<QueryToken> metricRecommendTokens = new ArrayList<>();
        List<QueryToken> dimensionRecommendTokens = new ArrayList<>();
        List<QueryToken> dateRecommendTokens = new ArrayList<>();
        List<QueryToken> dimensionEnumRecommendTokens = new ArrayList<>();
        for (WordFieldInfoBean wordFieldInfoBean : filteredWordFieldInfoBeans) {
            WordType wordType = wordFieldInfoBean.getWordType();
            // Word types other than the four handled below produce no token and are dropped.
            switch (wordType) {
                case METRIC:
                    QueryToken queryToken = QueryToken.createMetric(wordFieldInfoBean.getTableId(), wordFieldInfoBean.getFieldName(), wordFieldInfoBean.getWord());
                    metricRecommendTokens.add(queryToken);
                    break;
                case DIMENSION:
                    QueryToken dimensionQueryToken = QueryToken.createDimension(wordFieldInfoBean.getTableId(), wordFieldInfoBean.getFieldName(), wordFieldInfoBean.getWord());
                    dimensionRecommendTokens.add(dimensionQueryToken);
                    break;
                case DATE_DIMENSION:
                    QueryToken dateQueryToken = QueryToken.createDateDimension(wordFieldInfoBean.getTableId(), wordFieldInfoBean.getFieldName(), wordFieldInfoBean.getWord());
                    dateRecommendTokens.add(dateQueryToken);
                    break;
                case DIMENSION_ENUM:
                    QueryToken dimensionEnumQueryToken = QueryToken.createDimensionEnum(wordFieldInfoBean.getTableId(), wordFieldInfoBean.getFieldName(), wordFieldInfoBean.getWord());
                    dimensionEnumRecommendTokens.add(dimensionEnumQueryToken);
                    break;
            }
        }
        List<QueryToken> recommendTokens = new ArrayList<>();
        // Grouping puts metrics first, then dimensions, date dimensions and dimension enums. This
        // is the starting order that the frequency sort reorders.
        recommendTokens.addAll(metricRecommendTokens);
        recommendTokens.addAll(dimensionRecommendTokens);
        recommendTokens.addAll(dateRecommendTokens);
        recommendTokens.addAll(dimensionEnumRecommendTokens);
        if (!recommendTokens.isEmpty()) {
            //将按频率排序
            recommendTokens = sortRecommendTokensWithFrequency(recommendTokens, subjectSession, limitSize);
        }
        return recommendTokens;
    }

    private static boolean notInExistedWordFieldInfoBeans(List<WordFieldInfoBean> wordFieldInfoBeans, WordFieldInfoBean target) {
        return wordFieldInfoBeans.stream().noneMatch(wordFieldInfoBean -> wordFieldInfoBean.getFieldName().equals(target.getFieldName()) &&
                wordFieldInfoBean.getTableId().equals(target.getTableId()) &&
                wordFieldInfoBean.getWordType().equals(target.getWordType()));
    }

    /**
     * 按照词语频率排序
     */
    public static List<QueryToken> sortRecommendTokensWithFrequency(List<QueryToken> tokens, ConversationSubjectSession subjectSession, int limitSize) {
        // 去掉重复的推词
        tokens = tokens.stream().distinct().collect(Collectors.toList());
        // Sorts by recorded count from highest to lowest, looking the count up again on each
        // comparison. A token with no statistic counts as 0. For example, counts 5 and 0 put the
        // first token ahead.
        tokens.sort((query1, query2) -> getSubjectWordFrequency(query2, subjectSession) - getSubjectWordFrequency(query1, subjectSession));
        // The limit applies after sorting and removing duplicates, so the tokens kept are the most
        // frequent distinct ones.
        return tokens.stream().limit(limitSize).collect(Collectors.toList());
    }

    private static int getSubjectWordFrequency(QueryToken queryToken, ConversationSubjectSession subjectSession) {
        // Statistics are looked up by table id, table field, text and type together; a change in
        // any one of them misses the entry.
        Optional<SubjectWordFrequencyBean> subjectWordFrequencyBean = subjectSession.wordFrequencyStatistician().getSubjectWordFrequency(queryToken.getTableId(), queryToken.getTableField(), queryToken.getText(), queryToken.getType());
        return subjectWordFrequencyBean.map(SubjectWordFrequencyBean::getCount).orElse(0);
    }

    private static Optional<TableFieldDataBean> findTableFieldDataBean(List<TableFieldDataBean> tableFieldDataBeans, int wordSize) {
        for (TableFieldDataBean tableFieldDataBean : tableFieldDataBeans) {
            List<Object> dataList = tableFieldDataBean.getFieldData().getData();
            // emptyIfNull covers a null data list. Fields are tried in list order. For example,
            // with wordSize 2, a field with one value is skipped and the next field with three
            // values is returned.
            if (!ListUtils.emptyIfNull(dataList).isEmpty() && dataList.size() >= wordSize) {
                return Optional.of(tableFieldDataBean);
            }
        }
        return Optional.empty();
    }

    /**
     * Maps each time-unit label to a factory that builds the matching year, season, month, week or
     * day token for the given field's table id and field name. It holds five labels, and as a
     * HashMap it is iterated in no fixed order.
     */
    public static class TimeUnitRecommendFunctions {

        public static final Map<String, Function<TableFieldDataBean, QueryToken>> FUNCTIONS = new HashMap<>();

        static {
            FUNCTIONS.put("每年", (tableFieldDataBean) -> QueryToken.TimeUnit.createYear(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("每季度", (tableFieldDataBean) -> QueryToken.TimeUnit.createSeason(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("每月", (tableFieldDataBean) -> QueryToken.TimeUnit.createMonth(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("每周", (tableFieldDataBean) -> QueryToken.TimeUnit.createWeek(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("每天", (tableFieldDataBean) -> QueryToken.TimeUnit.createDay(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
        }
    }

    public static class DateRangeRecommendFunctions {

        /**
         * Six date-range labels, each mapped to a factory that binds the matching range token to
         * the given field's table id and field name.
         */
        public static final Map<String, Function<TableFieldDataBean, QueryToken>> FUNCTIONS = new HashMap<>();

        static {
            FUNCTIONS.put("前30天", (tableFieldDataBean) -> QueryToken.DateRange.create30DaysBefore(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("本月", (tableFieldDataBean) -> QueryToken.DateRange.createThisMonth(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("本周", (tableFieldDataBean) -> QueryToken.DateRange.createThisWeek(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("上周", (tableFieldDataBean) -> QueryToken.DateRange.createLastWeek(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("去年", (tableFieldDataBean) -> QueryToken.DateRange.createLastYear(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
            FUNCTIONS.put("今年", (tableFieldDataBean) -> QueryToken.DateRange.createThisYear(tableFieldDataBean.getTableId(), tableFieldDataBean.getFieldData().getField().getName()));
        }
    }
}

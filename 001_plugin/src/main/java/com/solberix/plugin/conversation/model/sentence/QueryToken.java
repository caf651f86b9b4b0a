/*
 * Represents one recognized word of a natural-language query as a token: its text, its word type,
 * the table and field it is bound to, its position in the question, and lists of similar,
 * fuzzy-matched and expanded tokens. Lombok supplies accessors, equals, hashCode, toString and the
 * no-arg and full constructors. The static factories, grouped by word type in the nested helper
 * classes, all lead into the full constructor with fixed defaults, so a factory-made token has
 * zero positions and no field ID unless one is passed. Display texts for date ranges, time units,
 * SwiftCompute and operator tokens are fetched through the international provider each time a
 * factory runs, so they follow whatever locale is active then.
 */
package com.solberix.plugin.conversation.model.sentence;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.type.WordType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryToken implements Cloneable {
    /**
     * 域名，字段名
     */
    @Nullable
    private String tableField;
    /**
     * 表名
     */
    @Nullable
    private String tableId;
    /**
     * 词语名称，即业务名称
     */
    private String text;
    /**
     * 词性
     */
    private WordType type;
    /**
     * 是否可编辑（前端字段显示用）
     */
    private Boolean editable;
    /**
     * 查询相近，近义词列表
     */
    private List<QueryToken> similarList;
    /**
     * 词性在原问题中的开始 index
     */
    private Integer startIndex;
    /**
     * 词性在原问题中的结束 index
     */
    private Integer endIndex;
    /**
     * 词语字段 ID (维度，指标，枚举值)
     */
    @Nullable
    private String fieldId;
    /**
     * 模糊匹配文本（前端编辑用）
     */
    private String fuzzMatchText = "";
    /**
     * 模糊匹配上的 token 列表（前端编辑用）
     */
    private List<QueryToken> fuzzMatchList = new ArrayList<>();
    /**
     * 词语扩展的标签（枚举值坍塌使用）
     */
    private List<QueryToken> expandedTokens = new ArrayList<>();

    /**
     * Every field but the fuzzy-match list and the expanded tokens, which start empty.
     */
    public QueryToken(String tableField, String tableId, String text, WordType type, Boolean editable, List<QueryToken> similarList,
                      Integer startIndex, Integer endIndex, String fieldId, String fuzzMatchText) {
        // Fresh ArrayLists are passed here, so the fuzzy-match and expanded lists of a token built
        // this way accept additions, unlike those of the factory-made tokens below.
        this(tableField, tableId, text, type, editable, similarList, startIndex, endIndex, fieldId, fuzzMatchText, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Parameter order is tableId then tableField, the reverse of the constructor, so the two are
     * swapped when passed on. Like every factory, it passes Collections.emptyList() for the three
     * lists; those lists are immutable, so callers must set a new list rather than add to one, or
     * an UnsupportedOperationException is thrown. Positions default to 0..0 and editable to false.
     */
    public static QueryToken createField(String tableId, String tableField, WordType type, String text) {
        return new QueryToken(tableField, tableId, text, type, false, Collections.emptyList(), 0, 0, null, "", Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Same as the four-argument form but keeps the given field ID; the five-argument
     * createDimensionEnum relies on it to tie an enum value to a field.
     */
    public static QueryToken createField(String tableId, String tableField, WordType type, String text, String fieldId) {
        return new QueryToken(tableField, tableId, text, type, false, Collections.emptyList(), 0, 0, fieldId, "", Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Among the factories, only unknown words are marked editable, and they carry no table, field
     * or field ID.
     */
    public static QueryToken createUNK(String text) {
        return new QueryToken(null, null, text, WordType.UNK, true, Collections.emptyList(), 0, 0, null, "", Collections.emptyList(), Collections.emptyList());
    }

    /**
     * A table token stores the table name as its text and leaves tableField null, so code reading
     * tableField must handle null for this type.
     */
    public static QueryToken createTable(String tableId, String tableName) {
        return new QueryToken(null, tableId, tableName, WordType.TABLE_NAME, false, Collections.emptyList(), 0, 0, null, "", Collections.emptyList(), Collections.emptyList());
    }

    public static QueryToken createMetric(String tableId, String tableField, String text) {
        return createField(tableId, tableField, WordType.METRIC, text);
    }

    /**
     * Double.toString supplies the text, so 5 becomes "5.0" and 10000000 becomes "1.0E7"; use the
     * String overload to keep the wording from the question. A null value throws
     * NullPointerException at toString.
     */
    public static QueryToken createNumber(@NotNull Double value) {
        return new QueryToken(null, null, value.toString(), WordType.NUMBER, false, Collections.emptyList(), 0, 0, null, "", Collections.emptyList(), Collections.emptyList());
    }

    /**
     * The text is kept exactly as given, with no parsing or check that it is numeric.
     */
    public static QueryToken createNumber(@NotNull String value) {
        return new QueryToken(null, null, value, WordType.NUMBER, false, Collections.emptyList(), 0, 0, null, "", Collections.emptyList(), Collections.emptyList());
    }

    public static QueryToken createDimension(String tableId, String tableField, String text) {
        return createField(tableId, tableField, WordType.DIMENSION, text);
    }

    public static QueryToken createDimensionEnum(String tableId, String tableField, String text) {
        return createField(tableId, tableField, WordType.DIMENSION_ENUM, text);
    }

    public static QueryToken createDimensionEnum(String tableId, String tableField, String text, String fieldId) {
        return createField(tableId, tableField, WordType.DIMENSION_ENUM, text, fieldId);
    }

    public static QueryToken createDateDimension(String tableId, String tableField, String text) {
        return createField(tableId, tableField, WordType.DATE_DIMENSION, text);
    }

    /**
     * Builds a token with no table or field binding; the SwiftCompute and Operator helpers go
     * through here.
     */
    public static QueryToken createBasic(String text, WordType wordType) {
        return new QueryToken(null, null, text, wordType, false, Collections.emptyList(), 0, 0, null, "", Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Builds the copy through the no-arg constructor rather than super.clone(), so no
     * CloneNotSupportedException can arise. Only nine fields are copied: fuzzMatchText,
     * fuzzMatchList and expandedTokens take the no-arg defaults of an empty string and new empty
     * lists.
     */
    @Override
    public QueryToken clone() {
        QueryToken newToken = new QueryToken();
        newToken.tableField = this.tableField;
        newToken.tableId = this.tableId;
        newToken.text = this.text;
        newToken.type = this.type;
        newToken.editable = this.editable;
        // The similar list is shared, not copied, so changes made to it through either token show
        // in both.
        newToken.similarList = this.similarList;
        newToken.startIndex = this.startIndex;
        newToken.endIndex = this.endIndex;
        newToken.fieldId = this.fieldId;
        return newToken;
    }


    /**
     * Date-range tokens are field tokens of type DATE_RANGE bound to the given date field, with a
     * localized phrase as their text.
     */
    public static class DateRange {
        public static QueryToken createDateRange(String tableId, String fieldName, String text) {
            return QueryToken.createField(tableId, fieldName, WordType.DATE_RANGE, text);
        }

        /**
         * 最近三十天
         */
        public static QueryToken create30DaysBefore(String tableId, String fieldName) {
            // getLocalText runs on every call, so the text reflects the provider's locale at that
            // moment; tokens made under different locales get different text and so are not equal
            // under the Lombok equals.
            return createDateRange(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Previous_30_Days"));
        }

        /**
         * 当前月
         */
        public static QueryToken createThisMonth(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Month"));
        }

        /**
         * 当前周
         */
        public static QueryToken createThisWeek(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Week"));
        }

        /**
         * 上一周
         */
        public static QueryToken createLastWeek(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Last_Week"));
        }

        /**
         * 去年
         */
        public static QueryToken createLastYear(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Last_Year"));
        }

        /**
         * 今年
         */
        public static QueryToken createThisYear(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Year"));
        }
    }

    /**
     * Each factory here binds a TIMEUNIT token to the given field, built like the date ranges,
     * with text from the yearly, quarterly, monthly, weekly or daily key.
     */
    public static class TimeUnit {
        public static QueryToken createTimeUnit(String tableId, String fieldName, String text) {
            return QueryToken.createField(tableId, fieldName, WordType.TIMEUNIT, text);
        }

        public static QueryToken createMonth(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Month"));
        }

        public static QueryToken createDay(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Day"));
        }

        public static QueryToken createYear(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Year"));
        }

        /**
         * The method name says season, but the key it reads is the quarter one.
         */
        public static QueryToken createSeason(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Quarter"));
        }

        public static QueryToken createWeek(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Week"));
        }
    }


    /**
     * SwiftCompute tokens carry no table or field binding; only their localized text and the
     * SWIFT_COMPUTE_TYPE type set them apart.
     */
    public static class SwiftCompute {
        public static QueryToken createSwiftCompute(String text) {
            return QueryToken.createBasic(text, WordType.SWIFT_COMPUTE_TYPE);
        }

        /**
         * 占比
         */
        public static QueryToken createProportion() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_Proportion"));
        }

        /**
         * 排名
         */
        public static QueryToken createRank() {
            // The text comes from the operator rank key, while the token type stays
            // SWIFT_COMPUTE_TYPE.
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Rank"));
        }


        /**
         * 同比
         */
        public static QueryToken createYOY() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_YOY"));
        }

        /**
         * 环比
         */
        public static QueryToken createMOM() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_MOM"));
        }

        /**
         * 去重计数
         */
        public static QueryToken createCountDistinct() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_Count_Distinct"));
        }

        /**
         * 计数
         */
        public static QueryToken createCount() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_Count"));
        }
    }

    /**
     * Operator tokens are unbound like the SwiftCompute ones and typed OPERATOR, with their text
     * fetched from the provider.
     */
    public static class Operator {
        public static QueryToken createOperator(String text) {
            return QueryToken.createBasic(text, WordType.OPERATOR);
        }

        public static QueryToken createMax() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Max"));
        }

        public static QueryToken createMin() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Min"));
        }

        /**
         * TOP is a fixed literal rather than a localized lookup, so its text is the same in every
         * locale.
         */
        public static QueryToken createTOP() {
            return createOperator("TOP");
        }

        public static QueryToken createGreater() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Greater"));
        }

        public static QueryToken createLess() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Less"));
        }

        public static QueryToken createEquals() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Equals"));
        }

        public static QueryToken createIs() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Is"));
        }

        public static QueryToken createIn() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_In"));
        }
    }


}

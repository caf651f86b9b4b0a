/*
 * Represents one piece of a query sentence: its text, its word type, an optional binding to a
 * table, field and field id, an editable flag and its character span. Static factories fix the
 * word type and leave the span at 0 to 0 until a sentence reindexes it; among them only createUNK
 * marks the token editable. Nested classes build date-range, time-unit, quick-computation and
 * operator tokens carrying fixed Chinese phrases.
 */
package com.solberix.plugin.conversation.model.sentence;

import com.solberix.plugin.conversation.type.WordType;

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

    @Nullable
    private String tableField;
    @Nullable
    private String tableId;
    private String text;
    private WordType type;
    /**
     * Boxed, so it is null on a token made by the no-argument constructor; every factory sets it.
     */
    private Boolean editable;
    private List<QueryToken> similarList;

    /**
     * Start and end-exclusive end of the text within the sentence query, written by
     * QuerySentence.reIndex.
     */
    private Integer startIndex;
    private Integer endIndex;
    /**
     * Among the factories, only the five-argument createField and its createDimensionEnum overload
     * set it; the rest leave it null.
     */
    @Nullable
    private String fieldId;
    /**
     * Each factory passes the same value as this initializer; the generated equals compares it,
     * which matters for QuerySentence.replaceToken.
     */
    private String fuzzMatchText = "";

    /**
     * Takes tableId before tableField, while the constructor takes tableField first; the token is
     * not editable.
     */
    public static QueryToken createField(String tableId, String tableField, WordType type, String text) {
        return new QueryToken(tableField, tableId, text,
                type, false, Collections.emptyList(), 0, 0, null, "");
    }

    public static QueryToken createField(String tableId, String tableField, WordType type, String text,
                                         String fieldId) {
        return new QueryToken(tableField, tableId, text,
                type, false, Collections.emptyList(), 0, 0, fieldId, "");
    }

    /**
     * Carries no table binding and is the one factory token marked editable.
     */
    public static QueryToken createUNK(String text) {
        return new QueryToken(null, null, text,
                WordType.UNK, true, Collections.emptyList(), 0, 0, null, "");
    }

    /**
     * The table name becomes the token text; tableField stays null.
     */
    public static QueryToken createTable(String tableId, String tableName) {
        return new QueryToken(null, tableId, tableName,
                WordType.TABLE_NAME, false, Collections.emptyList(), 0, 0, null, "");
    }

    public static QueryToken createMetric(String tableId, String tableField, String text) {
        return createField(tableId, tableField, WordType.METRIC, text);
    }

    /**
     * Uses Double.toString, so 3.0 becomes "3.0" and 1.0E7 stays in exponent form "1.0E7".
     */
    public static QueryToken createNumber(@NotNull Double value) {
        return new QueryToken(null, null, value.toString(),
                WordType.NUMBER, false, Collections.emptyList(), 0, 0, null, "");
    }

    /**
     * Keeps the given string unchanged, with no numeric check.
     */
    public static QueryToken createNumber(@NotNull String value) {
        return new QueryToken(null, null, value,
                WordType.NUMBER, false, Collections.emptyList(), 0, 0, null, "");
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
     * Bound to no table; the caller picks the word type.
     */
    public static QueryToken createBasic(String text, WordType wordType) {
        return new QueryToken(null, null, text,
                wordType, false, Collections.emptyList(), 0, 0, null, "");
    }

    /**
     * Date-range tokens bound to a date field; the presets pass fixed phrases for previous 30
     * days, this month, this week, last week, last year and this year.
     */
    public static class DateRange {
        public static QueryToken createDateRange(String tableId, String fieldName, String text) {
            return QueryToken.createField(tableId, fieldName, WordType.DATE_RANGE, text);
        }

        public static QueryToken create30DaysBefore(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, "前30天");
        }

        public static QueryToken createThisMonth(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, "本月");
        }

        public static QueryToken createThisWeek(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, "本周");
        }

        public static QueryToken createLastWeek(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, "上周");
        }

        public static QueryToken createLastYear(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, "去年");
        }

        public static QueryToken createThisYear(String tableId, String fieldName) {
            return createDateRange(tableId, fieldName, "今年");
        }

    }

    /**
     * Time-unit tokens for a field, with fixed phrases for each month, day, year, quarter (from
     * createSeason) and week.
     */
    public static class TimeUnit {
        public static QueryToken createTimeUnit(String tableId, String fieldName, String text) {
            return QueryToken.createField(tableId, fieldName, WordType.TIMEUNIT, text);
        }

        public static QueryToken createMonth(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, "每月");
        }

        public static QueryToken createDay(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, "每天");
        }

        public static QueryToken createYear(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, "每年");
        }

        public static QueryToken createSeason(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, "每季度");
        }

        public static QueryToken createWeek(String tableId, String fieldName) {
            return createTimeUnit(tableId, fieldName, "每周");
        }

    }

    /**
     * Quick-computation tokens with no table binding; the phrases mean share, rank, year-on-year
     * growth value, period-on-period growth value, quantity and record count.
     */
    public static class SwiftCompute {

        public static QueryToken createSwiftCompute(String text) {
            return QueryToken.createBasic(text, WordType.SWIFT_COMPUTE_TYPE);
        }

        public static QueryToken createProportion() {
            return createSwiftCompute("占比");
        }

        public static QueryToken createRank() {
            return createSwiftCompute("排名");
        }

        public static QueryToken createYOY() {
            return createSwiftCompute("同比增长值");
        }

        public static QueryToken createMOM() {
            return createSwiftCompute("环比增长值");
        }

        public static QueryToken createCountDistinct() {
            return createSwiftCompute("数量");
        }

        public static QueryToken createCount() {
            return createSwiftCompute("记录数");
        }
    }

    /**
     * Operator tokens; the presets give highest, lowest, TOP, greater than, less than, equals, is
     * and contains.
     */
    public static class Operator {
        public static QueryToken createOperator(String text) {
            return QueryToken.createBasic(text, WordType.OPERATOR);
        }

        public static QueryToken createMax() {
            return createOperator("最高");
        }

        public static QueryToken createMin() {
            return createOperator("最低");
        }

        public static QueryToken createTOP() {
            return Operator.createOperator("TOP");
        }

        public static QueryToken createGreater() {
            return Operator.createOperator("大于");
        }

        public static QueryToken createLess() {
            return Operator.createOperator("小于");
        }

        public static QueryToken createEquals() {
            return Operator.createOperator("等于");
        }

        public static QueryToken createIs() {
            return Operator.createOperator("是");
        }
        public static QueryToken createIn() {
            return Operator.createOperator("包含");
        }
    }


    /**
     * Copies fields one by one without super.clone; similarList is shared rather than copied, and
     * fuzzMatchText keeps its initializer value, so the copy can differ from the source under
     * equals.
     */
    public QueryToken clone() {
        QueryToken queryToken = new QueryToken();
        queryToken.tableField = tableField;
        queryToken.tableId = tableId;
        queryToken.text = text;
        queryToken.type = type;
        queryToken.editable = editable;
        queryToken.similarList = similarList;
        queryToken.startIndex = startIndex;
        queryToken.endIndex = endIndex;
        queryToken.fieldId = fieldId;
        return queryToken;
    }
}

/*
 * Models one token of a parsed query: its wording, its word type, an optional binding to a table,
 * field or column, a position, and nested lists of alternative, fuzzy-match and expanded tokens.
 * Tokens are built through static factories that pass all thirteen fields positionally to the
 * all-args constructor in declaration order. The nested DateRange, TimeUnit, SwiftCompute and
 * Operator classes narrow those factories further, filling the wording from a localized label
 * looked up by key at call time. clone() copies a token together with every token nested in its
 * lists.
 */
package com.solberix.plugin.ai.base.model.sentence;

import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.type.WordType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 单个Token的数据结构。
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class QueryToken implements Cloneable {
    /**
     * Field factories store their text argument here, not in text, so it holds the bound column or
     * field name; it is null for UNK, table, number and basic tokens.
     */
    @Nullable
    private String tableField;

    /**
     * Holds the tableId argument for field tokens, but createTable stores its text argument here
     * instead.
     */
    @Nullable
    private String tableId;

    /**
     * Holds the wording shown for the token: userInput for field tokens, tableName for table
     * tokens, the label for compute and operator tokens, and the raw input for UNK and number
     * tokens.
     */
    private String text;
    private WordType type;

    /**
     * Only createUNK sets this to true; every other factory passes false.
     */
    private Boolean editable;

    /**
     * Has no initializer, so after the no-arg constructor it is null until set, and clone() then
     * leaves it null in the copy.
     */
    private List<QueryToken> similarList;

    /**
     * Every factory sets both indexes to 0, so a freshly built token carries no real position
     * until a setter assigns one.
     */
    private Integer startIndex;
    private Integer endIndex;
    @Nullable
    private String fieldId;

    /**
     * These initializers apply only through the no-arg constructor; the factories pass "" and
     * Collections.emptyList() explicitly, and adding to such an immutable empty list throws
     * UnsupportedOperationException until a setter swaps in a new list.
     */
    private String fuzzMatchText = "";

    private String dimensionEnum = "";

    private List<QueryToken> fuzzMatchList = new ArrayList<>();

    private List<QueryToken> expandedTokens = new ArrayList<>();

    /**
     * Arguments are placed by position, so text lands in tableField and userInput in text; for
     * example createField("t1", "amount", METRIC, "sales") yields tableField "amount", tableId
     * "t1", text "sales", fieldId null.
     */
    public static QueryToken createField(String tableId, String text, WordType wordType, String userInput) {
        return new QueryToken(text,tableId,userInput,wordType,false,Collections.emptyList(),0,0,null,"","",Collections.emptyList(),Collections.emptyList());
    }

    /**
     * Same mapping as the four-argument form but also records fieldId; only the fieldId overload
     * of createDimensionEnum reaches it.
     */
    public static QueryToken createField(String tableId, String text, WordType wordType, String userInput,String fieldId) {
        return new QueryToken(text,tableId,userInput,wordType,false,Collections.emptyList(),0,0,fieldId,"","",Collections.emptyList(),Collections.emptyList());
    }

    /**
     * The token keeps the raw text with no table or field binding, and it is the only factory
     * result marked editable.
     */
    public static QueryToken createUNK(String text) {
        return new QueryToken(null, null, text, WordType.UNK, true, Collections.emptyList(),0,0,null,"","",Collections.emptyList(),Collections.emptyList());
    }

    /**
     * The text argument becomes tableId and tableName becomes the visible text, while tableField
     * stays null.
     */
    public static QueryToken createTable(String text, String tableName) {
        return new QueryToken(null, text, tableName, WordType.TABLE_NAME, false, Collections.emptyList(),0,0,null,"","",Collections.emptyList(),Collections.emptyList());
    }

    /**
     * Delegates with type METRIC, so the same argument mapping as createField applies.
     */
    public static QueryToken createMetric(String tableId, String text, String userInput) {
        return createField(tableId, text, WordType.METRIC, userInput);
    }

    /**
     * The wording comes from Double.toString, so 5 becomes "5.0" and 1e7 becomes "1.0E7"; a null
     * argument fails with NullPointerException on toString.
     */
    public static QueryToken createNumber(@NotNull Double number){
        return new QueryToken(null, null, (number.toString()), WordType.NUMBER, false, Collections.emptyList(),0,0,null,"","",Collections.emptyList(),Collections.emptyList());
    }
    /**
     * Stores the string exactly as given, without parsing or normalizing it.
     */
    public static QueryToken createNumber(@NotNull String number){
        return new QueryToken(null, null, number, WordType.NUMBER, false, Collections.emptyList(),0,0,null,"","",Collections.emptyList(),Collections.emptyList());
    }


    /**
     * Same mapping as createField, with type DIMENSION.
     */
    public static QueryToken createDimension(String tableId, String text, String userInput) {
        return createField(tableId, text, WordType.DIMENSION, userInput);
    }

    /**
     * Same mapping as createField, with type DIMENSION_ENUM and no fieldId; the dimensionEnum
     * field is still set to "".
     */
    public static QueryToken createDimensionEnum(String tableId, String text, String userInput) {
        return createField(tableId, text, WordType.DIMENSION_ENUM, userInput);
    }

    /**
     * Uses the fieldId overload of createField, so the enum token keeps its fieldId.
     */
    public static QueryToken createDimensionEnum(String tableId, String text, String userInput,String fieldId) {
        return createField(tableId, text, WordType.DIMENSION_ENUM, userInput,fieldId);
    }


    /**
     * Same mapping as createField, with type DATE_DIMENSION.
     */
    public static QueryToken createDateDimension(String tableId, String text, String userInput) {
        return createField(tableId, text, WordType.DATE_DIMENSION, userInput);
    }


    /**
     * Builds an unbound token whose tableField, tableId and fieldId are all null; the SwiftCompute
     * and Operator factories route through here.
     */
    public static QueryToken createBasic(String text, WordType basicText) {
        return new QueryToken(null, null, text, basicText, false, Collections.emptyList(),0,0,null,"","",Collections.emptyList(),Collections.emptyList());
    }

    /**
     * Deep copy of the token tree: similarList, fuzzMatchList and expandedTokens are rebuilt with
     * each element cloned recursively, so edits to the copy's lists never reach the original.
     * Strings and the enum are shared. Requires fuzzMatchList and expandedTokens to be non-null.
     */
    @Override
    public QueryToken clone() {
        // Starts from the no-arg constructor, but every field is assigned below, so none of the
        // default initializers survives into the copy.
        QueryToken queryToken = new QueryToken();
        queryToken.tableField = this.tableField;
        queryToken.tableId = this.tableId;
        queryToken.text = this.text;
        queryToken.type = this.type;
        queryToken.editable = this.editable;
        // Only similarList is null-checked, because it is the one list field without an
        // initializer, and this keeps a null list null instead of turning it into an empty one.
        queryToken.similarList = this.similarList == null ? null : this.similarList.stream().map(e -> e.clone()).collect(Collectors.toList());
        queryToken.startIndex = this.startIndex;
        queryToken.endIndex = this.endIndex;
        queryToken.fieldId = this.fieldId;
        queryToken.fuzzMatchText = this.fuzzMatchText;
        queryToken.dimensionEnum = this.dimensionEnum;
        queryToken.fuzzMatchList = this.fuzzMatchList.stream().map(e -> e.clone()).collect(Collectors.toList());
        queryToken.expandedTokens = this.expandedTokens.stream().map(e -> e.clone()).collect(Collectors.toList());
        return queryToken;
    }


    /**
     * Passes tableUnique as tableId and colUnique as tableField through createField, with type
     * DATE_RANGE; the presets fill text with a localized label.
     */
    public static class DateRange {
        public static QueryToken createDateRange(String tableUnique, String colUnique, String userInput) {
            return createField(tableUnique, colUnique, WordType.DATE_RANGE, userInput);
        }

        /**
         * Each preset calls the international provider on every invocation, so the text is
         * whatever getLocalText returns for the key at that moment.
         */
        public static QueryToken create30DaysBefore(String tableUnique, String colUnique) {
            return createDateRange(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Previous_30_Days"));
        }

        public static QueryToken createThisMonth(String tableUnique, String colUnique) {
            return createDateRange(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Month"));
        }

        public static QueryToken createThisWeek(String tableUnique, String colUnique) {
            return createDateRange(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Week"));
        }

        public static QueryToken createLastWeek(String tableUnique, String colUnique) {
            return createDateRange(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Last_Week"));
        }

        public static QueryToken createLastYear(String tableUnique, String colUnique) {
            return createDateRange(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Last_Year"));
        }

        public static QueryToken createThisYear(String tableUnique, String colUnique) {
            return createDateRange(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_This_Year"));
        }
    }

    /**
     * Tokens of type TIMEUNIT built like DateRange: colUnique goes into tableField, and the text
     * is a localized label such as the one for every month.
     */
    public static class TimeUnit {

        public static QueryToken createTimeUnit(String tableUnique, String colUnique, String userInput) {
            return createField(tableUnique, colUnique, WordType.TIMEUNIT, userInput);
        }

        public static QueryToken createMonth(String tableUnique, String colUnique) {
            return createTimeUnit(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Month"));
        }
        public static QueryToken createDay(String tableUnique, String colUnique) {
            return createTimeUnit(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Day"));
        }

        public static QueryToken createYear(String tableUnique, String colUnique) {
            return createTimeUnit(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Year"));
        }

        /**
         * Uses the quarter label key; the method name alone does not show this.
         */
        public static QueryToken createSeason(String tableUnique, String colUnique) {
            return createTimeUnit(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Quarter"));
        }

        public static QueryToken createWeek(String tableUnique, String colUnique) {
            return createTimeUnit(tableUnique, colUnique, ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Every_Week"));
        }
    }

    /**
     * Unbound tokens of type SWIFT_COMPUTE_TYPE built through createBasic, so each preset carries
     * only its localized label as text.
     */
    public static class SwiftCompute {
        public static QueryToken createSwiftCompute(String userInput) {
            return createBasic(userInput, WordType.SWIFT_COMPUTE_TYPE);
        }

        public static QueryToken createProportion() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_Proportion"));
        }

        /**
         * Looks up an operator-prefixed key but still produces a SWIFT_COMPUTE_TYPE token, not an
         * OPERATOR one.
         */
        public static QueryToken createRank() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Rank"));
        }

        public static QueryToken createYOY() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_YOY"));
        }

        public static QueryToken createMOM() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_MOM"));
        }

        public static QueryToken createCountDistinct() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_Count_Distinct"));
        }

        public static QueryToken createCount() {
            return createSwiftCompute(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Swift_Compute_Count"));
        }
    }

    /**
     * Unbound tokens of type OPERATOR built through createBasic, with the label looked up per
     * call.
     */
    public static class Operator {
        public static QueryToken createOperator(String userInput) {
            return createBasic(userInput, WordType.OPERATOR);
        }

        public static QueryToken createMax() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Max"));
        }
        public static QueryToken createMin() {
            return createOperator(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Fine-Plugin-ChatBI_Operator_Min"));
        }
        /**
         * Unlike the other presets, uses the literal "TOP" rather than a provider lookup, so its
         * text does not depend on what getLocalText returns.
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
        /**
         * Equals, Is and In each use their own key, so they stay three distinct tokens even if
         * their labels read alike.
         */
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

/*
 * Turns one dimension filter from a parsed intention into widget behaviours. parse resolves the
 * field's transfer name from the context, lets FilterTransformer fill a detail or group filter
 * with the string filter bean that matches the operator, and wraps that filter in a
 * SelectFilterItem when a bean was produced. Separately, it may add a plain SelectItem for the
 * same dimension, whose index can be shifted negative so that IntentionParser sorts it ahead of
 * the others. FilterTransformer keeps no state and writes its result only into the filter passed
 * to it.
 */
package com.solberix.plugin.conversation.mapper.parser.query;

import com.solberix.dashboard.api.bean.widget.filter.basic.SingleFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringBeginWithFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringContainFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringEndWithFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringNoBeginWithFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringNoBelongFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringNoContainFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringNoEndWithFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringNotNullFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.string.StringNullFilterBean;
import com.solberix.dashboard.api.bean.widget.filter.value.string.StringBelongFilterValueBean;
import com.solberix.plugin.ai.base.mapper.Parser;
import com.solberix.plugin.ai.base.mapper.ParserContext;
import com.solberix.plugin.ai.base.model.bi.widget.Dimension;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AbstractFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.GroupFilter;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.base.CalcType;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Parser("DimensionFilter")
public class DimensionFilterParser implements QueryIntentModelParser<DimensionFilter> {
    @Override
    public List<GlobalBehaviour> parse(DimensionFilter dimensionFilter, ParserContext context) {
        DimensionModel dimensionModel = dimensionFilter.getDimension();
        String field = dimensionModel.getTable_field();
        Intention wholeIntention = context.intention();
        AbstractFilter filter;
        // Detail intentions get a DetailFilter and every other intention gets a GroupFilter; the
        // choice only decides the wrapper, because the bean inside is built the same way for both.
        if (IntentionUtils.isDetailIntention(context)) {
            filter = new DetailFilter();
        } else {
            filter = new GroupFilter();
        }
        final List<GlobalBehaviour> parsedBehaviours = new ArrayList<>();
        // The transfer name is the field id put on the filter bean and the name of both dimensions
        // below; unlike in DimensionParser, a ColumnNotFoundException from this lookup is not
        // caught here, so it propagates out of parse even for detail intentions.
        String fieldTransferName = context.getFieldInfo(dimensionModel.getDefault_table(), field).getTransferName();
        FilterTransformer.transferToFilterBean(dimensionFilter, fieldTransferName, filter);
        // The bean stays null when a single-value operator such as CONTAIN arrives with no values;
        // then no filter item is emitted, but the select item below may still be added.
        if (filter.getFilterBean() != null) {
            SelectFilterItem selectFilterItem = new SelectFilterItem();
            com.solberix.plugin.ai.base.model.bi.widget.Dimension dimension = new com.solberix.plugin.ai.base.model.bi.widget.Dimension();
            dimension.setName(fieldTransferName);
            dimension.setTableName(dimensionModel.getDefault_table());
            selectFilterItem.setItem(dimension);
            selectFilterItem.addAnalysisBehaviour(filter);
            parsedBehaviours.add(selectFilterItem);
        }
        // Whether the filtered dimension also becomes a selected column is decided from the whole
        // intention, so this check runs even when no filter bean was built.
        if (IntentionUtils.needSelectDimensionFromDimensionFilter(wholeIntention, dimensionFilter)) {
            SelectItem selectItem = new SelectItem();
            Dimension dimension = new Dimension();
            dimension.setName(fieldTransferName);
            dimension.setTableName(dimensionModel.getDefault_table());
            selectItem.setItem(dimension);
            int index = dimensionFilter.getIndex();
            // The shift applies only when the intention combines a dimension filter with a time
            // unit, the date is not isolated, and no calculation is a proportion; all three
            // conditions must hold.
            if (IntentionClassifierHelper.isDimensionFilterAndTimeUnit(wholeIntention)
                    && !IntentionClassifierHelper.isIsolatedDate(wholeIntention)
                    && !wholeIntention.getCalculation_list().stream().anyMatch(c -> c.getCalc_type() == CalcType.PROPORTION)) {
                // Subtracting Integer.MIN_VALUE wraps around for a non-negative index: 3 -
                // (-2147483648) overflows to -2147483645. Shifted items keep their relative order
                // among themselves but sort before every non-negative index in
                // IntentionParser.reorderByIndex.
                index -= Integer.MIN_VALUE;
            }
            // Extra analysis behaviours that the context holds for this table and field are
            // attached to the select item; the lookup uses the raw table field rather than the
            // transfer name.
            List<AnalysisBehaviour> attachDimensionBehaviours = context.getAttachDimensionBehaviours(dimensionModel.getDefault_table(), dimensionModel.getTable_field());
            selectItem.addAnalysisBehaviours(attachDimensionBehaviours);
            selectItem.setIndex(index);
            parsedBehaviours.add(selectItem);
        }
        return parsedBehaviours;
    }

    /**
     * Maps a DimensionFilter's operator string onto the matching string filter bean and stores it
     * in the given filter; it returns nothing and signals the no-values case only by leaving the
     * bean unset.
     */
    public static class FilterTransformer {
        public static final String IN_OPERATOR = "IN";
        public static final String NOT_IN_OPERATOR = "NOT_IN";
        public static final String IS_NULL_OPERATOR = "IS_NULL";
        public static final String NOT_NULL_OPERATOR = "NOT_NULL";
        public static final String BEGIN_WITH_OPERATOR = "BEGIN_WITH";
        public static final String NOT_BEGIN_WITH_OPERATOR = "NOT_BEGIN_WITH";
        public static final String END_WITH_OPERATOR = "END_WITH";
        public static final String NOT_END_WITH_OPERATOR = "NOT_END_WITH";
        public static final String CONTAIN_OPERATOR = "CONTAIN";
        public static final String NOT_CONTAIN_OPERATOR = "NOT_CONTAIN";

        /**
         * IN and NOT_IN pass the whole value list through, IS_NULL and NOT_NULL ignore the values,
         * and the six pattern operators use only the first value and skip an empty list. An
         * unknown operator throws RuntimeException, and a null operator makes the string switch
         * throw NullPointerException.
         */
        public static void transferToFilterBean(DimensionFilter intentModel, String fieldTransferName, AbstractFilter filter) {
            switch (intentModel.getOperator()) {
                case IN_OPERATOR:
                    StringBelongFilterBean belongFilterBean = new StringBelongFilterBean();
                    StringBelongFilterValueBean inValues = new StringBelongFilterValueBean();
                    List<String> values = intentModel.getValues();
                    // The value list goes to the bean with no emptiness check, unlike the pattern
                    // operators below, so an empty list still yields a membership bean.
                    inValues.setValue(values);
                    inValues.setAssist(Collections.emptyList());
                    inValues.setType(1);
                    belongFilterBean.setFieldId(fieldTransferName);
                    belongFilterBean.setFilterValue(inValues);
                    filter.setFilterBean(belongFilterBean);
                    break;
                case NOT_IN_OPERATOR:
                    StringNoBelongFilterBean noBelongFilterBean = new StringNoBelongFilterBean();
                    StringBelongFilterValueBean notInValues = new StringBelongFilterValueBean();
                    List<String> valueList = intentModel.getValues();
                    notInValues.setValue(valueList);
                    notInValues.setAssist(Collections.emptyList());
                    notInValues.setType(1);
                    noBelongFilterBean.setFieldId(fieldTransferName);
                    noBelongFilterBean.setFilterValue(notInValues);
                    filter.setFilterBean(noBelongFilterBean);
                    break;
                case IS_NULL_OPERATOR:
                    StringNullFilterBean stringNullFilterBean = new StringNullFilterBean();
                    stringNullFilterBean.setFilterValue("StringNullFilterBean_null");
                    stringNullFilterBean.setFieldId(fieldTransferName);
                    filter.setFilterBean(stringNullFilterBean);
                    break;
                case NOT_NULL_OPERATOR:
                    StringNotNullFilterBean stringNotNullFilterBean = new StringNotNullFilterBean();
                    stringNotNullFilterBean.setFilterValue("StringNotNullFilterBean_null");
                    stringNotNullFilterBean.setFieldId(fieldTransferName);
                    filter.setFilterBean(stringNotNullFilterBean);
                    break;
                case BEGIN_WITH_OPERATOR:
                    if (CollectionUtils.isNotEmpty(intentModel.getValues())) {
                        StringBeginWithFilterBean stringBeginWithFilterBean = new StringBeginWithFilterBean();
                        // Only the first value is used: with values ["A", "B"] the bean matches
                        // strings beginning with "A", and "B" is dropped.
                        stringBeginWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                        stringBeginWithFilterBean.setFieldId(fieldTransferName);
                        filter.setFilterBean(stringBeginWithFilterBean);
                    }
                    break;
                case NOT_BEGIN_WITH_OPERATOR:
                    if (CollectionUtils.isNotEmpty(intentModel.getValues())) {
                        StringNoBeginWithFilterBean noBeginWithFilterBean = new StringNoBeginWithFilterBean();
                        noBeginWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                        noBeginWithFilterBean.setFieldId(fieldTransferName);
                        filter.setFilterBean(noBeginWithFilterBean);
                    }
                    break;
                case END_WITH_OPERATOR:
                    if (CollectionUtils.isNotEmpty(intentModel.getValues())) {
                        StringEndWithFilterBean stringEndWithFilterBean = new StringEndWithFilterBean();
                        stringEndWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                        stringEndWithFilterBean.setFieldId(fieldTransferName);
                        filter.setFilterBean(stringEndWithFilterBean);
                    }
                    break;
                case NOT_END_WITH_OPERATOR:
                    if (CollectionUtils.isNotEmpty(intentModel.getValues())) {
                        StringNoEndWithFilterBean stringNoEndWithFilterBean = new StringNoEndWithFilterBean();
                        stringNoEndWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                        stringNoEndWithFilterBean.setFieldId(fieldTransferName);
                        filter.setFilterBean(stringNoEndWithFilterBean);
                    }
                    break;
                case CONTAIN_OPERATOR:
                    if (CollectionUtils.isNotEmpty(intentModel.getValues())) {
                        StringContainFilterBean containFilterBean = new StringContainFilterBean();
                        containFilterBean.setFilterValue(intentModel.getValues().get(0));
                        containFilterBean.setFieldId(fieldTransferName);
                        filter.setFilterBean(containFilterBean);
                    }
                    break;
                case NOT_CONTAIN_OPERATOR:
                    if (CollectionUtils.isNotEmpty(intentModel.getValues())) {
                        StringNoContainFilterBean noContainFilterBean = new StringNoContainFilterBean();
                        noContainFilterBean.setFieldId(fieldTransferName);
                        noContainFilterBean.setFilterValue(intentModel.getValues().get(0));
                        filter.setFilterBean(noContainFilterBean);
                    }
                    break;
                default:
                    throw new RuntimeException("unexpected operator: " + intentModel.getOperator());
            }
            // This runs after every branch, including those that set no bean; setFilterLevel copes
            // with that because instanceof is false for null.
            setFilterLevel(filter);
        }

        /**
         * Only beans that are SingleFilterBean instances get level 1; other beans are left
         * unchanged.
         */
        private static void setFilterLevel(AbstractFilter filter) {
            if (filter.getFilterBean() instanceof SingleFilterBean) {
                ((SingleFilterBean) filter.getFilterBean()).setFilterLevel(1);
            }
        }
    }
}

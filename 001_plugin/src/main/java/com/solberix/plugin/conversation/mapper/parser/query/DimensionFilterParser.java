/*
 * Turns a dimension-filter intent (a table field, an operator and its values) into widget
 * behaviours. parse picks a DetailFilter or a GroupFilter from the intention, resolves the field's
 * transfer name through the ParserContext, and has FilterTransformer fill that filter in place
 * with the string filter bean that matches the operator. The filled filter is wrapped in a
 * SelectFilterItem on the filtered dimension. When the intention also needs the dimension
 * selected, a SelectItem on the same field follows, carrying the context's attached dimension
 * behaviours and a sort index taken from the intent.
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
import com.solberix.plugin.conversation.mapper.Parser;
import com.solberix.plugin.conversation.mapper.ParserContext;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AbstractFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.base.CalcType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 维度筛选(默认按照某一个维度进行筛选)
 * <p>
 * eg. 女装的销售
 * <p>
 * eg. 景德镇的销售
 *
 */
@Parser(value = "DimensionFilter")
public class DimensionFilterParser implements QueryIntentModelParser<DimensionFilter> {
    /**
     * Builds at most two behaviours, filter item first and select item second; an unknown operator
     * throws from FilterTransformer before either is added.
     */
    @Override
    public List<GlobalBehaviour> parse(DimensionFilter intentModel, ParserContext parserContext) {
        DimensionModel dimension = intentModel.getDimension();
        String fieldName = dimension.getTable_field();
        Intention intention = parserContext.intention();
        AbstractFilter abstractFilter;
        // Detail intentions filter individual rows through DetailFilter; every other intention
        // gets a GroupFilter, and the same transformer fills both.
        if (IntentionUtils.isDetailIntention(intention)) {
            abstractFilter = new DetailFilter();
        } else {
            abstractFilter = new GroupFilter();
        }
        List<GlobalBehaviour> result = new ArrayList<>();
        // The transfer name is used both as the filter bean's field id and as the dimension name,
        // so the filter and any select item point at the same field; the lookup's own failure
        // propagates unchanged.
        String filterFieldName = parserContext.getFieldInfo(dimension.getDefault_table(), fieldName).getTransferName();
        // Mutates abstractFilter by setting its filter bean and filter level, so the null check
        // below reads the result of this call.
        FilterTransformer.transferToFilterBean(intentModel, filterFieldName, abstractFilter);
        if (abstractFilter.getFilterBean() != null) {
            SelectFilterItem selectFilterItem = new SelectFilterItem();
            Dimension dim = new Dimension();
            dim.setName(filterFieldName);
            dim.setTableName(dimension.getDefault_table());
            selectFilterItem.setItem(dim);
            selectFilterItem.addAnalysisBehaviour(abstractFilter);
            result.add(selectFilterItem);
        }
        // The select item is independent of the filter item: a field can be filtered without being
        // shown, or both filtered and shown.
        if (IntentionUtils.needSelectDimensionFromDimensionFilter(intention, intentModel)) {
            SelectItem selectItem = new SelectItem();
            Dimension dim = new Dimension();
            dim.setName(filterFieldName);
            dim.setTableName(dimension.getDefault_table());
            selectItem.setItem(dim);
            // The intent's index is the sort position by default and is only altered in the
            // combined filter-plus-time-unit case below.
            int index = intentModel.getIndex();
            //如果存在指标筛选、时间维度，则该维度无法作为排序项参与排序
            if (IntentionClassifierHelper.isDimensionFilterAndTimeUnit(intention)) {
                //指标筛选与时间维度、占比计算一起使用时，不影响排序
                if (!IntentionClassifierHelper.isIsolatedDate(intention) && intention.getCalculation_list().stream().noneMatch(calculation -> calculation.getCalc_type() == CalcType.PROPORTION)) {
                    // Subtracting Integer.MIN_VALUE wraps in int arithmetic and flips the sign
                    // bit: index 0 becomes Integer.MIN_VALUE and index 2 becomes -2147483646, so a
                    // small positive index lands near the bottom of the int range.
                    index -= Integer.MIN_VALUE;
                }
            }
            // The attached behaviours are looked up by the raw table field, not by the transfer
            // name used for the dimension.
            List<AnalysisBehaviour> attachDimensionBehaviours = parserContext.getAttachDimensionBehaviours(dimension.getDefault_table(), dimension.getTable_field());
            selectItem.addAnalysisBehaviours(attachDimensionBehaviours);
            selectItem.setIndex(index);
            result.add(selectItem);
        }
        return result;
    }

    /**
     * Maps the intent's operator string onto a dashboard string filter bean; IN and NOT_IN pass
     * the whole value list, while the prefix, suffix and contain operators use only the first
     * value.
     */
    public static class FilterTransformer {
        /**
         * Each constant is a case label in transferToFilterBean, so the intent's operator must
         * match one of these strings exactly.
         */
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
         * Sets exactly one bean on the filter for a known operator, then sets its filter level; a
         * null operator makes the String switch throw NullPointerException, and any other unlisted
         * value throws RuntimeException.
         */
        public static void transferToFilterBean(DimensionFilter intentModel, String fieldName, AbstractFilter filter) {
            switch (intentModel.getOperator()) {
                case IN_OPERATOR:
                    // The belong filter keeps the full value list, so a multi-value intent such as
                    // two cities becomes a single membership test.
                    StringBelongFilterBean belongFilterBean = new StringBelongFilterBean();
                    StringBelongFilterValueBean belongFilterValue = new StringBelongFilterValueBean();
                    List<String> values = intentModel.getValues();
                    belongFilterValue.setValue(values);
                    // The assist list is always empty here, and the value type is fixed to 1 for
                    // both membership operators.
                    belongFilterValue.setAssist(Collections.emptyList());
                    belongFilterValue.setType(1);
                    belongFilterBean.setFieldId(fieldName);
                    belongFilterBean.setFilterValue(belongFilterValue);
                    filter.setFilterBean(belongFilterBean);
                    break;
                case NOT_IN_OPERATOR:
                    StringNoBelongFilterBean noBelongFilterBean = new StringNoBelongFilterBean();
                    StringBelongFilterValueBean noBelongFilterValueBean = new StringBelongFilterValueBean();
                    List<String> valueList = intentModel.getValues();
                    noBelongFilterValueBean.setValue(valueList);
                    noBelongFilterValueBean.setAssist(Collections.emptyList());
                    noBelongFilterValueBean.setType(1);
                    noBelongFilterBean.setFieldId(fieldName);
                    noBelongFilterBean.setFilterValue(noBelongFilterValueBean);
                    filter.setFilterBean(noBelongFilterBean);
                    break;
                case IS_NULL_OPERATOR:
                    StringNullFilterBean stringNullFilterBean = new StringNullFilterBean();
                    // Null checks carry a fixed marker string rather than a user value, and they
                    // ignore getValues entirely.
                    stringNullFilterBean.setFilterValue("StringNullFilterBean_null");
                    stringNullFilterBean.setFieldId(fieldName);
                    filter.setFilterBean(stringNullFilterBean);
                    break;
                case NOT_NULL_OPERATOR:
                    StringNotNullFilterBean stringNotNullFilterBean = new StringNotNullFilterBean();
                    stringNotNullFilterBean.setFilterValue("StringNotNullFilterBean_null");
                    stringNotNullFilterBean.setFieldId(fieldName);
                    filter.setFilterBean(stringNotNullFilterBean);
                    break;
                case BEGIN_WITH_OPERATOR:
                    StringBeginWithFilterBean stringBeginWithFilterBean = new StringBeginWithFilterBean();
                    // Only the first value is used; an empty value list makes get(0) throw
                    // IndexOutOfBoundsException.
                    stringBeginWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                    stringBeginWithFilterBean.setFieldId(fieldName);
                    filter.setFilterBean(stringBeginWithFilterBean);
                    break;
                case NOT_BEGIN_WITH_OPERATOR:
                    StringNoBeginWithFilterBean stringNoBeginWithFilterBean = new StringNoBeginWithFilterBean();
                    stringNoBeginWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                    stringNoBeginWithFilterBean.setFieldId(fieldName);
                    filter.setFilterBean(stringNoBeginWithFilterBean);
                    break;
                case END_WITH_OPERATOR:
                    StringEndWithFilterBean stringEndWithFilterBean = new StringEndWithFilterBean();
                    stringEndWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                    stringEndWithFilterBean.setFieldId(fieldName);
                    filter.setFilterBean(stringEndWithFilterBean);
                    break;
                case NOT_END_WITH_OPERATOR:
                    StringNoEndWithFilterBean stringNoEndWithFilterBean = new StringNoEndWithFilterBean();
                    stringNoEndWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                    stringNoEndWithFilterBean.setFieldId(fieldName);
                    filter.setFilterBean(stringNoEndWithFilterBean);
                    break;
                case CONTAIN_OPERATOR:
                    StringContainFilterBean stringContainFilterBean = new StringContainFilterBean();
                    stringContainFilterBean.setFilterValue(intentModel.getValues().get(0));
                    stringContainFilterBean.setFieldId(fieldName);
                    filter.setFilterBean(stringContainFilterBean);
                    break;
                case NOT_CONTAIN_OPERATOR:
                    StringNoContainFilterBean stringNoContainFilterBean = new StringNoContainFilterBean();
                    stringNoContainFilterBean.setFieldId(fieldName);
                    stringNoContainFilterBean.setFilterValue(intentModel.getValues().get(0));
                    filter.setFilterBean(stringNoContainFilterBean);
                    break;
                // Rejects operators outside the ten constants, which aborts the parse before any
                // item is added.
                default:
                    throw new RuntimeException("unexpected operator: " + intentModel.getOperator());
            }
            // Runs after every successful case, so the level is applied to whichever bean was just
            // set.
            setFilterLevel(filter);
        }

        /**
         * Gives level 1 only to beans that are SingleFilterBean instances; other beans are left
         * untouched.
         */
        private static void setFilterLevel(AbstractFilter filter) {
            if (filter.getFilterBean() instanceof SingleFilterBean) {
                ((SingleFilterBean) filter.getFilterBean()).setFilterLevel(1);
            }
        }
    }
}

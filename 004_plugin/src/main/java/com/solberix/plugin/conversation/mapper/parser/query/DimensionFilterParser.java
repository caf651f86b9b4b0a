/*
 * Converts one dimension filter from the intent into widget behaviours: a filter item that
 * restricts the data and, when needed, a plain selection of the filtered dimension. parse picks a
 * DetailFilter or GroupFilter by whether the intention is a detail query and resolves the field's
 * transfer name from the context. It hands both to FilterTransformer, which maps the operator onto
 * a dashboard string filter bean and sets it on the filter. Whether the second item is added
 * depends on the rest of the intention: its grouped dimensions, its calculations and its
 * classification by IntentionClassifierHelper.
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
import com.solberix.plugin.conversation.model.bi.widget.behaviour.DetailFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GlobalBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.GroupFilter;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.intent.Count;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.base.CalcType;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Parser("DimensionFilter")
public class DimensionFilterParser implements QueryIntentModelParser<DimensionFilter> {
    /**
     * Returns zero, one or two behaviours: the SelectFilterItem first, then the SelectItem, each
     * added only when its own condition holds.
     */
    @Override
    public List<GlobalBehaviour> parse(DimensionFilter intentModel, ParserContext context) {
        // 解析字段名
        DimensionModel dimensionModel = intentModel.getDimension();
        String field = dimensionModel.getTable_field();
        Intention intention = context.intention();
        AbstractFilter filter;
        if (IntentionUtils.isDetailIntention(intention)) {
            filter = new DetailFilter();
        } else {
            filter = new GroupFilter();
        }
        List<GlobalBehaviour> parsedBehaviours = new ArrayList<>();

        // The transfer name, not the raw table_field, serves as the filter bean's field id and as
        // the Dimension name in both items, so all of them refer to the field the same way.
        String fieldTransferName = context.getFieldInfo(dimensionModel.getDefault_table(), field).getTransferName();
        // 解析filter bean
        FilterTransformer.transferToFilterBean(intentModel, fieldTransferName, filter);

        // <明细过滤>:只有filterBean存在时增加<过滤设置项>
        if (filter.getFilterBean() != null) {
            SelectFilterItem selectFilterItem = new SelectFilterItem();
            Dimension dimension = new Dimension();
            dimension.setName(fieldTransferName);
            dimension.setTableName(dimensionModel.getDefault_table());
            selectFilterItem.setItem(dimension);
            // The filter is attached as an analysis behaviour of a selection of the filtered
            // dimension itself, with the table taken from the dimension's default table.
            selectFilterItem.addAnalysisBehaviour(filter);
            parsedBehaviours.add(selectFilterItem);
        }

        // 补充<过滤选中项>: 没有分组围度的使用用count过滤, 维度组件没有加入的(如明细过滤), 加入<选中项>
        boolean countPresent = isCountPresent(context);
        // Java binds && tighter than ||, so this reads as (dimension not already grouped AND no
        // Count calculation) OR no calculations at all. With an empty calculation list the
        // dimension is selected even if it is already among the grouped dimensions.
        if (!existDimension(context, field, dimensionModel) && !countPresent || intention.getCalculation_list().isEmpty()) {
            SelectItem selectItem = new SelectItem();
            Dimension dimension = new Dimension();
            dimension.setName(fieldTransferName);
            dimension.setTableName(dimensionModel.getDefault_table());
            selectItem.setItem(dimension);
            // 使用固定负数，以便于使用index进行排序
            int index = intentModel.getIndex();
            if (IntentionClassifierHelper.isDimensionFilterAndTimeUnit(intention)
                    && !IntentionClassifierHelper.isIsolatedDate(intention)
                    && intention.getCalculation_list().stream().noneMatch(c -> c.getCalc_type() == CalcType.PROPORTION)
            ) {
                // Subtracting Integer.MIN_VALUE overflows and flips the sign bit, so a
                // non-negative index n becomes n + Integer.MIN_VALUE: 0 becomes -2147483648 and 2
                // becomes -2147483646. Such items keep their relative order but fall below every
                // non-negative index. The shift applies only to dimension-filter-with-time-unit
                // intentions that are not an isolated date and have no PROPORTION calculation.
                index -= Integer.MIN_VALUE;
            }
            selectItem.setIndex(index);
            parsedBehaviours.add(selectItem);
        }


        return parsedBehaviours;
    }

    /**
     * True when any calculation's metric is a Count; an empty calculation list gives false.
     */
    private static boolean isCountPresent(ParserContext context) {
        return context.intention().getCalculation_list().stream()
                .anyMatch(calculation -> calculation.getMetric() instanceof Count);
    }

    /**
     * Matches a grouped dimension by both table_field and default_table, so the same field name in
     * another table does not count. StringUtils.equals treats two nulls as equal.
     */
    private static boolean existDimension(ParserContext context, String field, DimensionModel dimensionModel) {
        return context.intention().getDimension_list().stream()
                .anyMatch(dimension -> StringUtils.equals(dimension.getTable_field(), field)
                        && StringUtils.equals(dimension.getDefault_table(), dimensionModel.getDefault_table()));
    }


    /**
     * Maps the operator string of a DimensionFilter onto one of the dashboard's string filter
     * beans and stores it on the given AbstractFilter. The constants are the accepted operator
     * spellings, matched exactly and case-sensitively.
     */
    public static class FilterTransformer {

        //IN操作符
        public static final String IN_OPERATOR = "IN";
        public static final String NOT_IN_OPERATOR = "NOT_IN";
        public static final String IS_NULL_OPERATOR = "IS_NULL";
        public static final String NOT_NULL_OPERATOR = "NOT_NULL";
        public static final String BEGIN_WITH_OPERATOR = "BEGIN_WITH";
        public static final String NOT_BEGIN_WITH_OPERATOR = "NOT_BEGIN_WITH";
        public static final String END_WITH_OPERATOR = "END_WITH";
        public static final String NOT_END_WITH_OPERATOR = "NOT_END_WITH";


        /**
         * CONTAIN and NOT_CONTAIN are also accepted, and like the prefix and suffix operators they
         * take only the first value.
         */
        public static final String CONTAIN_OPERATOR = "CONTAIN";
        public static final String NOT_CONTAIN_OPERATOR = "NOT_CONTAIN";

        /**
         * IN and NOT_IN pass the whole values list with an empty assist list and type 1. IS_NULL
         * and NOT_NULL take no values and set a fixed marker string. The begin, end and contain
         * operators read only values.get(0), so extra values are ignored and an empty list throws
         * IndexOutOfBoundsException. A null operator throws NullPointerException from the switch,
         * and any other unknown operator throws a RuntimeException naming it.
         */
        public static void transferToFilterBean(DimensionFilter intentModel, String fieldTransferName, AbstractFilter filter) {

            switch (intentModel.getOperator()) {
                case IN_OPERATOR:
                    StringBelongFilterBean belongFilterBean = new StringBelongFilterBean();
                    StringBelongFilterValueBean inValues = new StringBelongFilterValueBean();
                    List<String> values = intentModel.getValues();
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
                    StringBeginWithFilterBean stringBeginWithFilterBean = new StringBeginWithFilterBean();
                    stringBeginWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                    stringBeginWithFilterBean.setFieldId(fieldTransferName);
                    filter.setFilterBean(stringBeginWithFilterBean);
                    break;
                case NOT_BEGIN_WITH_OPERATOR:
                    StringNoBeginWithFilterBean noBeginWithFilterBean = new StringNoBeginWithFilterBean();
                    noBeginWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                    noBeginWithFilterBean.setFieldId(fieldTransferName);
                    filter.setFilterBean(noBeginWithFilterBean);
                    break;
                case END_WITH_OPERATOR:
                    StringEndWithFilterBean stringEndWithFilterBean = new StringEndWithFilterBean();
                    stringEndWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                    stringEndWithFilterBean.setFieldId(fieldTransferName);
                    filter.setFilterBean(stringEndWithFilterBean);
                    break;
                case NOT_END_WITH_OPERATOR:
                    StringNoEndWithFilterBean stringNoEndWithFilterBean = new StringNoEndWithFilterBean();
                    stringNoEndWithFilterBean.setFilterValue(intentModel.getValues().get(0));
                    stringNoEndWithFilterBean.setFieldId(fieldTransferName);
                    filter.setFilterBean(stringNoEndWithFilterBean);
                    break;
                case CONTAIN_OPERATOR:
                    StringContainFilterBean containFilterBean = new StringContainFilterBean();
                    containFilterBean.setFilterValue(intentModel.getValues().get(0));
                    containFilterBean.setFieldId(fieldTransferName);
                    filter.setFilterBean(containFilterBean);
                    break;
                case NOT_CONTAIN_OPERATOR:
                    StringNoContainFilterBean noContainFilterBean = new StringNoContainFilterBean();
                    noContainFilterBean.setFieldId(fieldTransferName);
                    noContainFilterBean.setFilterValue(intentModel.getValues().get(0));
                    filter.setFilterBean(noContainFilterBean);
                    break;
                default:
                    throw new RuntimeException("unexpected operator: " + intentModel.getOperator());

            }
            // Runs after every case that did not throw, so the level is applied to whichever bean
            // was just set.
            setFilterLevel(filter);

        }

        /**
         * Sets filter level 1 only when the bean is a SingleFilterBean; other beans are left as
         * built.
         */
        private static void setFilterLevel(AbstractFilter filter) {
            if (filter.getFilterBean() instanceof SingleFilterBean) {
                ((SingleFilterBean) filter.getFilterBean()).setFilterLevel(1);
            }
        }

    }
}
